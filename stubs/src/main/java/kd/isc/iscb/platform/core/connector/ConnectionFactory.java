// Replacement for the base platform's ConnectionFactory: the work a linked system does for its connections; table rows by key here, entities and events in the subclasses that have them.
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public abstract class ConnectionFactory {
	/**
	 * Binds the events of an entity of the linked system to a trigger, through the system's hub.
	 */
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity,
			String[] events, Map<String, Object> requires) {
		throw unsupported(cn, "business events");
	}

	public Response callDataHandler(ConnectionWrapper cn, String dataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields,
			String proxyUser) {
		throw unsupported(cn, "data handlers");
	}

	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType triggerType, long triggerId, String entity) {
		throw unsupported(cn, "business events");
	}

	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> rows, String primaryKey,
			Map<String, List<String>> judgeFields, String operation, Map<String, Object> options, String proxyUser) {
		throw unsupported(cn, "entity actions");
	}

	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
			List<String> actions, Map<String, Object> options, String proxyUser) {
		throw unsupported(cn, "entity actions");
	}

	/**
	 * Writes one row of a table, found by the judge fields under "$" (else by the primary key):
	 * "_SAVE" inserts or updates, "_INSERT" inserts a new row only, "_UPDATE" updates an existing
	 * row only, "_INSERT_WITHOUT_CHECK" inserts without looking, "_DELETE" deletes. The entry
	 * tables (alias to the table and its column that holds the main row's key) have their rows
	 * replaced by the list under the alias. The response holds the primary-key value and the kind
	 * of write (INSERT, UPDATE, DELETE or NOP).
	 */
	@SuppressWarnings("unchecked")
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table table, Map entryTables,
			Map<String, List<String>> judgeFields, List<String> actions) {
		if (!(cn instanceof JdbcConnectionWrapper)) {
			throw unsupported(cn, "table writes");
		}
		Map<String, Pair<Table, String>> entries = entryTables == null ? Collections.emptyMap() : entryTables;
		String pk = ((JdbcConnectionWrapper) cn).getPrimaryKey(table);
		List<String> keys = judgeFields == null ? null : judgeFields.get("$");
		if (keys == null || keys.isEmpty()) {
			keys = pk == null ? Collections.<String>emptyList() : Collections.singletonList(pk);
		}
		List<String> fields = new ArrayList<String>();
		for (String field : data.keySet()) {
			if (!entries.containsKey(field)) {
				fields.add(field);
			}
		}
		Response response = null;
		for (String action : actions) {
			response = doDataAction(cn, data, table, pk, keys, fields, action, !entries.isEmpty());
			if (response.getId() != null && !"NOP".equals(response.getType()) && !"DELETE".equals(response.getType())) {
				for (Map.Entry<String, Pair<Table, String>> e : entries.entrySet()) {
					replaceEntries(cn, e.getValue().getA(), e.getValue().getB(), response.getId(), (List<Map<String, Object>>) data.get(e.getKey()));
				}
			}
		}
		return response;
	}

	private Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table table, String pk, List<String> keys, List<String> fields,
			String action, boolean hasEntries) {
		if ("_INSERT_WITHOUT_CHECK".equals(action)) {
			return insert(cn, data, table, pk, fields);
		}
		if (keys.isEmpty()) {
			throw new IscBizException("Table " + table.getQuotedName() + " has neither judge fields nor a primary key to find a row by.");
		}
		Map<String, Object> key = new HashMap<String, Object>();
		for (String k : keys) {
			key.put(k, value(data, k));
		}
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = TableUtil.generateQuerySingleValueSQL(table, pk == null ? keys.get(0) : pk, key, keys.get(0), keys, values, types);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
		DataRow found;
		try {
			found = reader.read();
		} finally {
			reader.close();
		}
		Object id = found != null && pk != null ? found.getValue(0) : null;
		switch (action) {
		case "_SAVE":
			return found == null ? insert(cn, data, table, pk, fields) : update(cn, data, table, pk, keys, fields, id, hasEntries);
		case "_INSERT":
			return found == null ? insert(cn, data, table, pk, fields) : new Response(id, SaveDataType.NOP.name(), "The row exists already.");
		case "_UPDATE":
			return found == null ? new Response(null, SaveDataType.NOP.name(), "No row matches.") : update(cn, data, table, pk, keys, fields, id, hasEntries);
		case "_DELETE":
			if (found == null) {
				return new Response(null, SaveDataType.NOP.name(), "No row matches.");
			}
			values.clear();
			types.clear();
			execute(cn, "DELETE FROM " + table.getQuotedName() + where(table, keys, data, values, types), values, types);
			return new Response(id, "DELETE", null);
		default:
			throw new IscBizException("Unsupported table action: " + action);
		}
	}

	private Response insert(ConnectionWrapper cn, Map<String, Object> data, Table table, String pk, List<String> fields) {
		List<Object> values = new ArrayList<Object>(fields.size());
		List<Integer> types = new ArrayList<Integer>(fields.size());
		for (String field : fields) {
			Column c = column(table, field);
			values.add(c.toSqlParam(data.get(field)));
			types.add(c.getSqlType());
		}
		execute(cn, TableUtil.prepareInsertSQL(table, fields), values, types);
		return new Response(pk == null ? null : table.getField(pk).narrow(value(data, pk)), "INSERT", null);
	}

	private Response update(ConnectionWrapper cn, Map<String, Object> data, Table table, String pk, List<String> keys, List<String> fields,
			Object id, boolean hasEntries) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		for (String field : fields) {
			if (!containsIgnoreCase(keys, field) && !field.equalsIgnoreCase(pk)) {
				Column c = column(table, field);
				sql.append(values.isEmpty() ? "" : ",").append(c.getBinding()).append("=?");
				values.add(c.toSqlParam(data.get(field)));
				types.add(c.getSqlType());
			}
		}
		if (values.isEmpty()) {
			// only the entry rows change
			return hasEntries ? new Response(id, "UPDATE", null) : new Response(id, SaveDataType.NOP.name(), "No field to update.");
		}
		execute(cn, sql.append(where(table, keys, data, values, types)).toString(), values, types);
		return new Response(id, "UPDATE", null);
	}

	private void replaceEntries(ConnectionWrapper cn, Table entryTable, String foreignKey, Object id, List<Map<String, Object>> rows) {
		Column fk = column(entryTable, foreignKey);
		List<Object> key = new ArrayList<Object>(Collections.singletonList(fk.toSqlParam(id)));
		execute(cn, "DELETE FROM " + entryTable.getQuotedName() + " WHERE " + fk.getBinding() + "=?", key, Collections.singletonList(fk.getSqlType()));
		if (rows == null) {
			return;
		}
		for (Map<String, Object> row : rows) {
			List<String> fields = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			List<Integer> types = new ArrayList<Integer>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (!e.getKey().equalsIgnoreCase(foreignKey) && entryTable.getField(e.getKey()) != null) {
					Column c = entryTable.getField(e.getKey());
					fields.add(e.getKey());
					values.add(c.toSqlParam(e.getValue()));
					types.add(c.getSqlType());
				}
			}
			fields.add(foreignKey);
			values.add(key.get(0));
			types.add(fk.getSqlType());
			execute(cn, TableUtil.prepareInsertSQL(entryTable, fields), values, types);
		}
	}

	/**
	 * " WHERE k1=? AND k2 IS NULL", its values appended to the lists.
	 */
	private static String where(Table table, List<String> keys, Map<String, Object> data, List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			Column c = column(table, keys.get(i));
			Object value = c.toSqlParam(value(data, keys.get(i)));
			sql.append(i == 0 ? "" : " AND ").append(c.getBinding());
			if (value == null) {
				sql.append(" IS NULL");
			} else {
				sql.append("=?");
				values.add(value);
				types.add(c.getSqlType());
			}
		}
		return sql.toString();
	}

	private static void execute(ConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		cn.executeBatch(sql, Collections.singletonList(values), types);
	}

	private static Object value(Map<String, Object> data, String field) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getKey().equalsIgnoreCase(field)) {
				return e.getValue();
			}
		}
		return null;
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static Column column(Table table, String name) {
		Column c = table.getField(name);
		if (c == null) {
			throw new IscBizException("Table " + table.getQuotedName() + " has no column " + name + ".");
		}
		return c;
	}

	/**
	 * Reads the rows of an entity of the linked system: the required fields (nested maps for
	 * references and entries), the filters (filter_left_bracket, filter_column, filter_compare,
	 * filter_value, filter_right_bracket, filter_link) and the order (sort_field, sort_mode).
	 */
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> required,
			List<Map<String, Object>> filters, List<Map<String, String>> orderBy) {
		throw unsupported(cn, "entity queries");
	}

	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return false;
	}

	protected static IscBizException unsupported(ConnectionWrapper cn, String what) {
		return new IscBizException(String.format("The connection %s (%s) does not support %s.", cn, D.s(cn.getConfig().get("database_type")), what));
	}
}
