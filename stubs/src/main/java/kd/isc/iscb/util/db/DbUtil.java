// Replacement for the base platform's DbUtil: runs SQL with parameters on a JDBC connection and closes what it opened.
package kd.isc.iscb.util.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class DbUtil {
	/**
	 * Commits (or, with commit false, rolls back) a connection that is not in auto-commit, then
	 * closes it.
	 */
	public static void close(Connection connection, boolean commit) {
		if (connection == null) {
			return;
		}
		try {
			if (!connection.isClosed() && !connection.getAutoCommit()) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("Failed to end the transaction: " + e.getMessage(), e);
		} finally {
			close(connection);
		}
	}

	public static List<DataRow> executeList(Connection connection, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(connection, sql, params, types);
		try {
			List<DataRow> rows = new ArrayList<DataRow>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
			}
			return rows;
		} finally {
			reader.close();
		}
	}

	/**
	 * The rows are read as the reader is asked; close the reader when done.
	 */
	public static ObjectReader<DataRow> executeQuery(Connection connection, String sql, List<?> params, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(connection, sql, params, types);
			return new RowReader(ps, ps.executeQuery(), sql);
		} catch (SQLException e) {
			close(ps);
			throw failed(sql, e);
		}
	}

	/**
	 * The number of rows the query gives, counted by the connection.
	 */
	public static int executeCount(JdbcConnectionWrapper connection, String sql, List<Object> params, List<Integer> types) {
		ObjectReader<DataRow> reader = connection.executeQuery("SELECT COUNT(1) FROM (" + sql + ") ISC_COUNT_VIEW", params, types);
		try {
			DataRow row = reader.read();
			return row == null ? 0 : D.i(row.getValue(0));
		} finally {
			reader.close();
		}
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// already unusable: nothing left to release
			}
		}
	}

	public static void close(ObjectReader<?> reader) {
		if (reader != null) {
			reader.close();
		}
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T executeScalar(Connection connection, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(connection, sql, params, types);
		try {
			DataRow row = reader.read();
			return row == null ? null : (T) row.getValue(0);
		} finally {
			reader.close();
		}
	}

	public static int executeUpdate(Connection connection, String sql, List<?> params, List<?> types) {
		try (PreparedStatement ps = prepare(connection, sql, params, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw failed(sql, e);
		}
	}

	/**
	 * Binds each parameter with the java.sql.Types code at the same position, when there is one.
	 */
	private static PreparedStatement prepare(Connection connection, String sql, List<?> params, List<?> types) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			for (int i = 0; params != null && i < params.size(); i++) {
				Object value = params.get(i);
				Integer type = types != null && i < types.size() && types.get(i) != null ? D.i(types.get(i)) : null;
				if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
					value = new Timestamp(((Date) value).getTime());
				} else if (value instanceof Character || value instanceof Enum) {
					value = value.toString();
				}
				if (value == null && type != null) {
					ps.setNull(i + 1, type);
				} else if (type != null) {
					ps.setObject(i + 1, value, type);
				} else {
					ps.setObject(i + 1, value);
				}
			}
			return ps;
		} catch (SQLException | RuntimeException e) {
			close(ps);
			throw e;
		}
	}

	private static void close(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				// nothing left to release
			}
		}
	}

	private static IscBizException failed(String sql, SQLException e) {
		return new IscBizException(e.getMessage() + " (SQL: " + sql + ")", e);
	}

	private static final class RowReader implements ObjectReader<DataRow> {
		private final PreparedStatement ps;
		private final ResultSet rs;
		private final String sql;
		private String[] labels;

		RowReader(PreparedStatement ps, ResultSet rs, String sql) {
			this.ps = ps;
			this.rs = rs;
			this.sql = sql;
		}

		/**
		 * Large text is read as a String and large binaries as bytes, so rows outlive the cursor.
		 */
		@Override
		public DataRow read() {
			try {
				if (rs.isClosed() || !rs.next()) {
					close();
					return null;
				}
				ResultSetMetaData meta = rs.getMetaData();
				if (labels == null) {
					labels = new String[meta.getColumnCount()];
					for (int i = 0; i < labels.length; i++) {
						labels[i] = meta.getColumnLabel(i + 1);
					}
				}
				Object[] values = new Object[labels.length];
				for (int i = 0; i < values.length; i++) {
					Object v = rs.getObject(i + 1);
					if (v instanceof Clob) {
						v = D.s(v);
					} else if (v instanceof Blob) {
						v = DataTypes.BINARY.narrow(v);
					}
					values[i] = v;
				}
				return new DataRow(labels, values);
			} catch (SQLException e) {
				close();
				throw failed(sql, e);
			}
		}

		@Override
		public void close() {
			try {
				rs.close();
			} catch (SQLException e) {
				// nothing left to release
			}
			DbUtil.close(ps);
		}
	}
}
