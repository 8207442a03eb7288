// Replacement for the base platform's ConnectionWrapper: one open connection to a linked system, with the link's settings and the factory that does that system's work.
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

public abstract class ConnectionWrapper implements AutoCloseable {
	private final DynamicObject config;
	private final ConnectionFactory factory;

	protected ConnectionWrapper(DynamicObject config, ConnectionFactory factory) {
		this.config = config;
		this.factory = factory;
	}

	/**
	 * Sorts the rows into those that match a row of the table on the key columns (to update) and
	 * those that match none (to insert); a row's fields are matched to the columns in any case,
	 * and the row maps themselves go into the lists.
	 */
	public void classify(Table table, List<Map<String, Object>> rows, List<Column> keys, List<Map<String, Object>> forInsert,
			List<Map<String, Object>> forUpdate) {
		List<String> names = new ArrayList<String>(keys.size());
		for (Column c : keys) {
			names.add(c.getName());
		}
		for (Map<String, Object> row : rows) {
			Map<String, Object> key = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				for (String name : names) {
					if (name.equalsIgnoreCase(e.getKey())) {
						key.put(name, e.getValue());
					}
				}
			}
			List<Object> values = new ArrayList<Object>();
			List<Integer> types = new ArrayList<Integer>();
			String sql = TableUtil.generateQuerySingleValueSQL(table, names.get(0), key, names.get(0), names, values, types);
			ObjectReader<DataRow> reader = executeQuery(sql, values, types);
			try {
				(reader.read() == null ? forInsert : forUpdate).add(row);
			} finally {
				reader.close();
			}
		}
	}

	/**
	 * Runs the statement once for each parameter list, all in one transaction.
	 */
	public abstract void executeBatch(String sql, List<List<Object>> rows, List<Integer> types);

	/**
	 * The rows are read as the reader is asked; close the reader when done.
	 */
	public abstract ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types);

	public ConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * The columns of a table or view of the linked database.
	 */
	public abstract Schema getTable(String name);

	/**
	 * The settings of the link (an isc_database_link row).
	 */
	public DynamicObject getConfig() {
		return config;
	}

	/**
	 * The quote that encloses a name in SQL, "" when the database has none.
	 */
	public abstract String getQuot();

	@Override
	public abstract void close();
}
