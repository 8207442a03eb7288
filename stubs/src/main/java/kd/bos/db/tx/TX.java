// Stand-in for the host platform's TX (signatures only until its issue gives it behaviour).
package kd.bos.db.tx;

import java.sql.Connection;

public class TX {
	public static Connection __getConnection(String text, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public static Connection getConnection(String text, boolean flag) {
		throw new UnsupportedOperationException();
	}
}
