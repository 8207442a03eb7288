// Replacement for the base platform's JdbcConnectionWrapper: a connection to a JDBC database named by its link's URL.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class JdbcConnectionWrapper extends ConnectionWrapper {
	private final Connection connection;

	/**
	 * The connection is held until close; a subclass that passes null opens one for each call
	 * instead (see open and release).
	 */
	protected JdbcConnectionWrapper(DynamicObject config, ConnectionFactory factory, Connection connection) {
		super(config, factory);
		this.connection = connection;
	}

	protected Connection open() {
		return connection;
	}

	protected void release(Connection cn) {
		if (cn != connection) {
			DbUtil.close(cn);
		}
	}

	/**
	 * Counts go through "SELECT COUNT(1) FROM (query)", which every JDBC database here runs.
	 */
	public boolean supportsExecuteCount() {
		return true;
	}

	@Override
	public void executeBatch(String sql, List<List<Object>> rows, List<Integer> types) {
		Connection cn = open();
		try {
			boolean autoCommit = cn.getAutoCommit();
			cn.setAutoCommit(false);
			try {
				for (List<Object> row : rows) {
					DbUtil.executeUpdate(cn, sql, row, types);
				}
				cn.commit();
			} catch (RuntimeException e) {
				cn.rollback();
				throw e;
			} finally {
				cn.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage() + " (SQL: " + sql + ")", e);
		} finally {
			release(cn);
		}
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types) {
		final Connection cn = open();
		final ObjectReader<DataRow> rows;
		try {
			rows = DbUtil.executeQuery(cn, sql, params, types);
		} catch (RuntimeException e) {
			release(cn);
			throw e;
		}
		return new ObjectReader<DataRow>() {
			@Override
			public DataRow read() {
				DataRow row = rows.read();
				if (row == null) {
					close();
				}
				return row;
			}

			@Override
			public void close() {
				rows.close();
				release(cn);
			}
		};
	}

	@Override
	public Table getTable(String name) {
		Connection cn = open();
		try {
			return new Table(cn, name);
		} finally {
			release(cn);
		}
	}

	@Override
	public String getQuot() {
		Connection cn = open();
		try {
			String quote = cn.getMetaData().getIdentifierQuoteString();
			return quote == null ? "" : quote.trim();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			release(cn);
		}
	}

	/**
	 * The table's primary-key column, or null when it has none or several.
	 */
	String getPrimaryKey(Table table) {
		Connection cn = open();
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String quote = meta.getIdentifierQuoteString();
			String name = quote == null || quote.trim().isEmpty() ? table.getQuotedName() : table.getQuotedName().replace(quote.trim(), "");
			int dot = name.lastIndexOf('.');
			List<String> keys = new ArrayList<String>();
			try (ResultSet rs = meta.getPrimaryKeys(null, dot > 0 ? name.substring(0, dot) : cn.getSchema(), name.substring(dot + 1))) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
			return keys.size() == 1 ? keys.get(0) : null;
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			release(cn);
		}
	}

	@Override
	public void close() {
		DbUtil.close(connection);
	}

	@Override
	public String toString() {
		DynamicObject config = getConfig();
		return config == null ? "connection" : config.getString("name") + "@" + config.getPkValue();
	}
}
