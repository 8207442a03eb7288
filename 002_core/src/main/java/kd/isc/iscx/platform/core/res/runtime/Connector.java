/*
 * Wraps a connector configuration record and turns it into either a system connection or a message
 * queue server, depending on its "type" field. The static block registers a factory with the
 * cacheable object manager for the "iscx_connector" entity. Because calling either static get
 * first initialises the class, the factory is always registered before the cache is asked for a
 * Connector, and the cache then builds instances from records through the private constructor.
 * Both resolvers read the same "connection_id" field and interpret it according to the type.
 */
package kd.isc.iscx.platform.core.res.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class Connector implements ObjectSizeIgnored {

	/**
	 * Backing configuration record, read on every call rather than copied into fields.
	 */
	private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<Connector>() {

			@Override
			public String entityType() {
				return "iscx_connector";
			}

			@Override
			public Connector create(DynamicObject cfg) {
				return new Connector(cfg);
			}

			@Override
			public Class<Connector> target() {
				return Connector.class;
			}

		});
	}

	private Connector(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public long getId() {
		return cfg.getLong("id");
	}

	/**
	 * Returns "connection_id" without checking the type, so for an MQ connector this is the MQ
	 * server id.
	 */
	public long getDbLink() {
		return cfg.getLong("connection_id");
	}

	/**
	 * Only "isc_database_link" resolves. A zero id counts as unconfigured, an MQ type is rejected
	 * as wrong for this use, and any other type, including a missing one, is reported as invalid.
	 */
	public ConnectionWrapper getConnection() {
		String type = D.s(cfg.get("type"));
		if ("isc_database_link".equals(type)) {
			long dbLink = cfg.getLong("connection_id");
			if (dbLink != 0) {
				return ConnectionManager.getConnection(dbLink);
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s）没有配置系统连接。", "Connector_5", "isc-iscx-platform-core", new Object[0]), cfg.get("name")));
			}
		} else if ("isc_mq_server".equals(type)) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s）的类型是“MQ服务”，不能用于当前场景。", "Connector_6", "isc-iscx-platform-core", new Object[0]), cfg.get("name")));
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("连接器（%1$s）的类型“%2$s”不合法。", "Connector_7", "isc-iscx-platform-core", new Object[0]), cfg.get("name"), type));
		}
	}

	/**
	 * Mirrors getConnection. Only "isc_mq_server" resolves, through the message queue manager, and
	 * a zero id counts as unconfigured.
	 */
	public MessageQueueServer getMQServer() {
		String type = D.s(cfg.get("type"));
		if ("isc_mq_server".equals(type)) {
			long mqServer = cfg.getLong("connection_id");
			if (mqServer != 0) {
				return MessageQueueManager.get(mqServer);
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s ）没有配置MQ服务器。", "Connector_8", "isc-iscx-platform-core", new Object[0]), cfg.get("name")));
			}
		} else if ("isc_database_link".equals(type)) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s）的类型是“系统连接”，不能用于当前场景。", "Connector_9", "isc-iscx-platform-core", new Object[0]), cfg.get("name")));
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("连接器（%1$s）的类型“%2$s”不合法。", "Connector_7", "isc-iscx-platform-core", new Object[0]), cfg.get("name"), type));
		}
	}

	@Override
	public String toString() {
		// Renders as name@id, for example "erp@42".
		return cfg.get("name") + "@" + cfg.get("id");
	}

	public static Connector get(long connectorId) {
		return CacheableObjectManager.get(Connector.class, connectorId);
	}

	/**
	 * Looks up by business number rather than by id, through the same cache.
	 */
	public static Connector get(String number) {
		return CacheableObjectManager.getByNumber(Connector.class, number);
	}
}
