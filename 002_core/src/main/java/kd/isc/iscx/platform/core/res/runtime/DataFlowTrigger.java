/*
 * Read-only view of one iscx_data_flow_trigger record, served through CacheableObjectManager. The
 * static block registers a factory that builds instances with the constructor, so get(id) returns
 * objects held by that manager. The current data-flow definition is found in the database by
 * trigger id when asked for.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public final class DataFlowTrigger implements ObjectSizeIgnored {
	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataFlowTrigger>() {
			public String entityType() {
				return "iscx_data_flow_trigger";
			}

			@Override
			public DataFlowTrigger create(DynamicObject cfg) {
				return new DataFlowTrigger(cfg);
			}

			public Class<DataFlowTrigger> target() {
				return DataFlowTrigger.class;
			}
		});
	}

	private long id;
	private String number;
	private String name;
	private String event_type;
	private boolean enabled;

	private long dataFlowId;
	private long jobMutex;
	private long event_model;

	/**
	 * enabled comes from the enable property, and jobMutex from the id of the job_mutex reference.
	 */
	public DataFlowTrigger(DynamicObject cfg) {
		this.dataFlowId = 0L;
		id = D.l(cfg.get("id"));
		number = D.s(cfg.get("number"));
		name = D.s(cfg.get("name"));
		event_type = D.s(cfg.get("event_type"));
		enabled = D.x(cfg.get("enable"));
		jobMutex = cfg.getLong("job_mutex.id");
		event_model = D.l(cfg.get("event_model_id"));
	}

	public long getJobMutex() {
		return jobMutex;
	}

	public long getEventModel() {
		return event_model;
	}

	/**
	 * The field is set to 0 in the constructor, so while it stays 0 each call runs
	 * queryMaxDataFlowId.
	 */
	public long getDataFlowId() {
		long dataFlowId = this.dataFlowId;
		if (dataFlowId == 0) {
			dataFlowId = queryMaxDataFlowId(id);
		}

		return dataFlowId;
	}

	public String getEventType() {
		return event_type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public static DataFlowTrigger get(long id) {
		return CacheableObjectManager.get(DataFlowTrigger.class, id);
	}

	/**
	 * The query sorts by fversion descending, so the scalar read is the id of the highest version
	 * for this trigger. The connection is closed in finally even when the query fails.
	 */
	public static long queryMaxDataFlowId(long dataFlowTriggerId) {
		String sql = "SELECT fid FROM t_iscx_data_flow_define WHERE fdata_flow_trigger = ? ORDER BY fversion DESC";

		Connection cn = TX.getConnection("ISCB", true);
		try {
			Object value = DbUtil.executeScalar(cn, sql, D.asList(new Object[] { Long.valueOf(dataFlowTriggerId) }),
					D.asList(new Integer[] { Integer.valueOf(-5) }));
			return D.l(value);
		} finally {
			DbUtil.close(cn);
		}
	}
}
