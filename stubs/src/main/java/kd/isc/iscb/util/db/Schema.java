// Replacement for the base platform's Schema: the columns of a table or view, found by name in any case.
package kd.isc.iscb.util.db;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Schema {
	private final String name;
	private final String primaryKey;
	private final Map<String, Column> columns = new TreeMap<String, Column>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * The primary key names the one key column, "" when the key has several, null when there is
	 * none.
	 */
	protected Schema(List<Column> columns, String primaryKey, String name) {
		this.name = name;
		this.primaryKey = primaryKey;
		for (Column c : columns) {
			this.columns.put(c.getName(), c);
		}
	}

	/**
	 * The column of that name, ignoring case, or null.
	 */
	public Column getField(String name) {
		return columns.get(name);
	}

	/**
	 * The name as a FROM clause takes it; here, the name as given.
	 */
	public String getQuotedName() {
		return name;
	}

	@Override
	public String toString() {
		return name + (primaryKey == null ? "" : "(" + primaryKey + ")");
	}
}
