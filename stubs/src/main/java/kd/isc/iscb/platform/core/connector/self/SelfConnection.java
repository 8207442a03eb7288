// Replacement for the base platform's SelfConnection: the connection to the platform's own store, a JDBC connection of route ISCB opened for each call, whose factory does entity actions through the data layer.
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;

public class SelfConnection extends JdbcConnectionWrapper {
	/**
	 * The platform's own store, as scripts get it in "$this"; its settings are an unsaved link
	 * numbered "self".
	 */
	public SelfConnection() {
		this(selfLink());
	}

	/**
	 * The connection of a saved database link whose database_type is "self".
	 */
	public SelfConnection(DynamicObject config) {
		super(config, SelfConnectionFactory.INSTANCE, null);
	}

	@Override
	protected Connection open() {
		return TX.getConnection("ISCB", false);
	}

	private static DynamicObject selfLink() {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "self");
		link.set("name", "self");
		link.set("database_type", "self");
		return link;
	}
}
