// Replacement for the base platform's TableUtil: builds parameterized SQL over a table's columns.
package kd.isc.iscb.util.connector;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;

public class TableUtil {
	/**
	 * "SELECT attribute FROM table WHERE k1=? AND k2=?" over the key fields (the first key field
	 * alone when the list is empty), each bound to data's value of that key in the column's type;
	 * a null value is matched with IS NULL.
	 */
	public static String generateQuerySingleValueSQL(Table table, String attribute, Map<String, Object> data, String firstKey,
			List<String> keys, List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(column(table, attribute).getBinding()).append(" FROM ").append(table.getQuotedName()).append(" WHERE ");
		List<String> judgeFields = keys == null || keys.isEmpty() ? Collections.singletonList(firstKey) : keys;
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			Column c = column(table, judgeFields.get(i));
			Object value = c.toSqlParam(data.get(judgeFields.get(i)));
			if (value == null) {
				sql.append(c.getBinding()).append(" IS NULL");
			} else {
				sql.append(c.getBinding()).append("=?");
				values.add(value);
				types.add(c.getSqlType());
			}
		}
		return sql.toString();
	}

	/**
	 * "INSERT INTO table (f1,f2) VALUES (?,?)" in the order of the fields.
	 */
	public static String prepareInsertSQL(Table table, List<String> fields) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getQuotedName()).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sql.append(',');
				marks.append(',');
			}
			sql.append(column(table, fields.get(i)).getBinding());
			marks.append('?');
		}
		return sql.append(") VALUES (").append(marks).append(')').toString();
	}

	private static Column column(Table table, String name) {
		Column c = table.getField(name);
		if (c == null) {
			throw new IscBizException("Table " + table.getQuotedName() + " has no column " + name + ".");
		}
		return c;
	}
}
