// Replacement for the base platform's ConnectionManager: opens the connection of a database link (JDBC from its URL, user and password, or the platform store for a "self" link) and keeps the pushed resource-licence flags of each thread.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectionManager {
	private static final ConnectionFactory JDBC = new ConnectionFactory() {
	};

	private static final ThreadLocal<Deque<Boolean>> RES_LICENSES = ThreadLocal.withInitial(ArrayDeque::new);

	/**
	 * Opens and closes the connection of a data source's (isc_data_source) database link; fails
	 * when the data source has no link or the link can't be reached.
	 */
	public static void checkConnection(DynamicObject dataSource) {
		long dbLink = dataSource.getLong("dblink_id");
		if (dbLink == 0) {
			throw new IscBizException(String.format("The data source %s has no database link.", dataSource.getString("name")));
		}
		getConnection(dbLink).close();
	}

	/**
	 * The database link (isc_database_link) of that id: database_type "self" is the platform's own
	 * store; any other type is a JDBC database at the link's url, with its user and password.
	 */
	public static ConnectionWrapper getConnection(long id) {
		DynamicObject config = ConnectionConfig.getConfig(id);
		if ("self".equalsIgnoreCase(config.getString("database_type"))) {
			return new SelfConnection(config);
		}
		String url = config.getString("url");
		if (url == null || url.trim().isEmpty()) {
			throw new IscBizException(String.format("The database link %s has no URL.", config.getString("name")));
		}
		try {
			Connection cn = DriverManager.getConnection(url.trim(), config.getString("user"), config.getString("password"));
			return new JdbcConnectionWrapper(config, JDBC, cn);
		} catch (SQLException e) {
			throw new IscBizException(String.format("Failed to connect the database link %s (%s): %s", config.getString("name"), url, e.getMessage()), e);
		}
	}

	public static Table getTable(ConnectionWrapper cn, String name) {
		Schema schema = cn.getTable(name);
		if (schema instanceof Table) {
			return (Table) schema;
		}
		throw new IscBizException(String.format("%s is not a table of the connection %s.", name, cn));
	}

	/**
	 * The flag pushed last on this thread; false when none is pushed.
	 */
	public static boolean hasResLicense() {
		Boolean flag = RES_LICENSES.get().peek();
		return flag != null && flag;
	}

	public static void popResLicense() {
		RES_LICENSES.get().poll();
	}

	/**
	 * A null flag counts as false.
	 */
	public static void pushResLicense(Boolean hasLicense) {
		RES_LICENSES.get().push(Boolean.TRUE.equals(hasLicense));
	}

	@SuppressWarnings("unchecked")
	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> required,
			List<Map<String, Object>> filters, Object orderBy) {
		return cn.getFactory().query(cn, entity, required, filters, (List<Map<String, String>>) orderBy);
	}
}
