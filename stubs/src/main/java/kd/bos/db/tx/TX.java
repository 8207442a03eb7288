// Stand-in for the host platform's transaction helper: every route opens a new JDBC connection to the one H2 store; the caller closes it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Store;

public class TX {
	public static Connection __getConnection(String route, boolean readOnly) {
		return getConnection(route, readOnly);
	}

	public static Connection getConnection(String route, boolean readOnly) {
		try {
			return Store.connect();
		} catch (SQLException e) {
			throw new IllegalStateException("cannot connect to route " + route + ": " + e.getMessage(), e);
		}
	}
}
