// Stand-in for the base platform's DbUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.io.ObjectReader;

public class DbUtil {
	public static void close(Connection connection, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public static List<DataRow> executeList(Connection connection, String text, List list, List list2) {
		throw new UnsupportedOperationException();
	}

	public static ObjectReader<DataRow> executeQuery(Connection connection, String text, List<Object> list, List<Object> list2) {
		throw new UnsupportedOperationException();
	}

	public static int executeCount(JdbcConnectionWrapper jdbcConnectionWrapper, String text, List<Object> list, List<Integer> list2) {
		throw new UnsupportedOperationException();
	}

	public static void close(Connection connection) {
		throw new UnsupportedOperationException();
	}

	public static void close(ObjectReader<?> objectReader) {
		throw new UnsupportedOperationException();
	}

	public static void close(InputStream inputStream) {
		throw new UnsupportedOperationException();
	}

	public static <T> T executeScalar(Connection connection, String text, List<?> list, List<?> list2) {
		throw new UnsupportedOperationException();
	}

	public static int executeUpdate(Connection connection, String text, List<?> list, List<?> list2) {
		throw new UnsupportedOperationException();
	}
}
