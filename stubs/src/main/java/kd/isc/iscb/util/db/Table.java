// Replacement for the base platform's Table: a database table's columns and key, read through JDBC metadata.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public class Table extends Schema {
	private final String quotedName;

	/**
	 * Reads the table's columns and primary key from the connection's metadata. The name may be
	 * "schema.table" and is looked up as given, then in upper and in lower case; without a
	 * schema the connection's current one is searched.
	 */
	public Table(Connection connection, String name) {
		this(Metadata.read(connection, name));
	}

	private Table(Metadata m) {
		super(m.columns, m.primaryKey, m.name);
		this.quotedName = (m.qualified ? m.quote + m.schema + m.quote + "." : "") + m.quote + m.name + m.quote;
	}

	/**
	 * The name quoted as the database stores it, e.g. "T_TARGET".
	 */
	@Override
	public String getQuotedName() {
		return quotedName;
	}

	private static final class Metadata {
		private boolean qualified;
		private String schema;
		private String name;
		private String quote;
		private String primaryKey;
		private List<Column> columns = new ArrayList<Column>();

		static Metadata read(Connection connection, String fullName) {
			Metadata m = new Metadata();
			try {
				DatabaseMetaData meta = connection.getMetaData();
				String quote = meta.getIdentifierQuoteString();
				m.quote = quote == null || quote.trim().isEmpty() ? "" : quote;
				int dot = fullName.lastIndexOf('.');
				String schema = dot > 0 ? fullName.substring(0, dot) : null;
				String table = fullName.substring(dot + 1);
				m.qualified = schema != null;
				String schemaPattern = schema != null ? schema : connection.getSchema();
				for (String candidate : new String[] { table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT) }) {
					if (m.readColumns(meta, schemaPattern, candidate)) {
						m.readPrimaryKey(meta);
						return m;
					}
				}
			} catch (SQLException e) {
				throw new IscBizException("Failed to read the metadata of table " + fullName + ": " + e.getMessage(), e);
			}
			throw new IscBizException("Table " + fullName + " does not exist.");
		}

		private boolean readColumns(DatabaseMetaData meta, String schemaName, String table) throws SQLException {
			String escape = meta.getSearchStringEscape();
			String pattern = escape == null ? table : table.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
			try (ResultSet rs = meta.getColumns(null, schemaName, pattern, "%")) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
					row.put("DATA_TYPE", rs.getInt("DATA_TYPE"));
					columns.add(new Column(row, columns.size(), quote));
					name = rs.getString("TABLE_NAME");
					schema = rs.getString("TABLE_SCHEM");
				}
			}
			return !columns.isEmpty();
		}

		private void readPrimaryKey(DatabaseMetaData meta) throws SQLException {
			List<String> keys = new ArrayList<String>();
			try (ResultSet rs = meta.getPrimaryKeys(null, schema, name)) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
			primaryKey = keys.isEmpty() ? null : keys.size() == 1 ? keys.get(0) : "";
		}
	}
}
