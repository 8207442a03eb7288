/*
 * Writes a batch of stream records into one database table in a single pass. doBatch looks up the
 * target table once per instance. When the action is "_INSERT_WITHOUT_CHECK" it inserts the whole
 * batch directly. For any other action it first splits the batch into records whose candidate key
 * already exists in the table and records whose key does not, then runs the configured insert or
 * update on each group. A single key is checked with one SELECT ... IN query, while several keys
 * are handed to the connection's classify. Each written or skipped record receives a "type" entry,
 * and sometimes a "reason" entry, in its output map.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

class DataTableBatchLoadApplication extends AbstractDataBatchConsumerApplication {
	private DataTableLoad dataTableLoad;

	DataTableBatchLoadApplication(Connector connector, DataTableLoad dataTableLoad, int batchSize) {
		super(connector, dataTableLoad, batchSize);
		this.dataTableLoad = dataTableLoad;
	}

	/**
	 * Holds the table metadata, filled on first use through double-checked locking with getTable
	 * and initTable; volatile makes the published value visible to all threads.
	 */
	private volatile Table table;

	/**
	 * The volatile field is read only once here, and only callers that still see null enter the
	 * synchronized initTable.
	 */
	private final Table getTable(ConnectionWrapper cn) {
		Table table = this.table;
		if (table == null) {
			table = initTable(cn);
		}
		return table;
	}

	/**
	 * The null check is repeated under the lock, so only one lookup ever fills the field and the
	 * connection of the first caller decides the metadata.
	 */
	private synchronized Table initTable(ConnectionWrapper cn) {
		Table table = this.table;
		if (table == null) {
			String tableName = ((DataTable) dataTableLoad.getInput()).getTableName();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}
		return table;
	}

	@Override
	public void doBatch(DataStream stream, ConnectionWrapper cn, List<Data> batch) {
		Table table = getTable(cn);
		// This path runs no existence query, so the candidate keys are never compared with rows
		// already in the table.
		if ("_INSERT_WITHOUT_CHECK".equals(dataTableLoad.getDataAction())) {
			batchInsert(cn, table, batch);
		} else {
			List<Data> for_insert = new ArrayList<Data>();
			List<Data> for_update = new ArrayList<Data>();
			classifyTargets(cn, table, batch, for_insert, for_update);
			doBatchAction(cn, table, for_insert, for_update);
		}
	}

	/**
	 * 按候选键把数据分为待新增和待修改两类
	 */
	private void classifyTargets(ConnectionWrapper cn, Table table, List<Data> batch,
			List<Data> for_insert, List<Data> for_update) {
		List<String> judgeFields = dataTableLoad.getJudgeFields();
		// DataTableLoad rejects configurations without a candidate key, so this list has at least
		// one entry.
		if (judgeFields.size() == 1) {
			handleOneKey(cn, table, batch, for_insert, for_update, judgeFields.get(0));
		} else {
			handleMultiKey(cn, table, batch, for_insert, for_update, judgeFields);
		}
	}

	private void handleMultiKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert,
			List<Data> for_update, List<String> judgeFields) {
		List<Column> fields = getColumns(table, judgeFields);
		List<Map<String, Object>> batch0 = getBatch0(batch);
		List<Map<String, Object>> for_insert0 = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> for_update0 = new ArrayList<Map<String, Object>>();
		// classify fills the two result lists with maps taken from batch0, and the "#" entry in
		// each map leads back to its Data.
		cn.classify(table, batch0, fields, for_insert0, for_update0);
		collectData(batch, for_insert, for_insert0);
		collectData(batch, for_update, for_update0);
	}

	/**
	 * 根据结果从batch中收集目标对象
	 */
	private void collectData(List<Data> batch, List<Data> for_insert, List<Map<String, Object>> for_insert0) {
		for (Map<String, Object> item : for_insert0) {
			// Reads and removes the position that getBatch0 stored under "#"; for example, an item
			// with "#" = 2 maps back to batch.get(2).
			int index = D.i(item.remove("#"));
			for_insert.add(batch.get(index));
		}
	}

	private List<Map<String, Object>> getBatch0(List<Data> batch) {
		List<Map<String, Object>> batch0 = new ArrayList<Map<String, Object>>(batch.size());
		// The index starts at -1 and is incremented before use, so the first record gets position
		// 0.
		int index = -1;
		for (Data data : batch) {
			Map<String, Object> item = data.getInput();
			index++;
			item.put("#", index);
			batch0.add(item);
		}
		return batch0;
	}

	private List<Column> getColumns(Table table, List<String> fields) {
		List<Column> columns = new ArrayList<Column>(fields.size());
		for (String key : fields) {
			// Column order follows the name order, which decides the order of SQL parameters.
			columns.add(table.getField(key));
		}
		return columns;
	}

	private void handleOneKey(ConnectionWrapper cn, Table table, List<Data> batch, List<Data> for_insert,
			List<Data> for_update, String judgeField) {
		Column column = table.getField(judgeField);
		// Maps each narrowed key value to its record; a duplicate key inside the batch throws
		// before any query runs.
		Map<Object, Data> key_mapping = constructKeyMapping(batch, judgeField, column);
		ObjectReader<DataRow> reader = queryExistsKeys(cn, table, column, batch, key_mapping);
		try {
			// Every key returned by the query is removed from the map and marked for update, so
			// the keys left over go to insert. For example, batch keys {1,2,3} with only 2 in the
			// table give update [2] and insert [1,3].
			for (DataRow item = reader.read(); item != null; item = reader.read()) {
				Data data = key_mapping.remove(item.getValue(0));
				if (data != null) {
					for_update.add(data);
				}
			}
			for_insert.addAll(key_mapping.values());
		} finally {
			// Closing in finally releases the reader even when reading fails.
			reader.close();
		}
	}

	/**
	 * 查询目标表中已存在的键值
	 */
	private ObjectReader<DataRow> queryExistsKeys(ConnectionWrapper cn, Table table, Column column,
			List<Data> batch, Map<Object, Data> key_mapping) {
		List<Integer> types = new ArrayList<Integer>();
		List<Object> values = new ArrayList<Object>();
		// generateJudgeSQL fills values and types in parallel, one entry per placeholder.
		String sql = generateJudgeSQL(cn, table, column, key_mapping.keySet(), values, types);
		return cn.executeQuery(sql, values, types);
	}

	private String generateJudgeSQL(ConnectionWrapper cn, Table table, Column column, Set<Object> keys,
			List<Object> values, List<Integer> types) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(column.getBinding());
		sb.append(" from ");
		sb.append(table.getQuotedName());
		sb.append(" where ");
		sb.append(column.getBinding());
		sb.append(" in ( ");
		DataType dataType = column.getDataType();
		int sqlType = column.getSqlType();
		// Emits one placeholder per distinct key and puts a comma before every placeholder except
		// the first. Three keys give "select k from T where k in ( ? , ? , ? )".
		for (Object key : keys) {
			if (!values.isEmpty()) {
				sb.append(',');
			}
			values.add(dataType.forSave(key));
			types.add(sqlType);
			sb.append(" ? ");
		}
		sb.append(')');
		return sb.toString();
	}

	private Map<Object, Data> constructKeyMapping(List<Data> batch, String field, Column column) {
		Map<Object, Data> key_mapping = new HashMap<Object, Data>(batch.size());
		for (Data data : batch) {
			Object value = data.getInput().get(field);
			// Keys are stored in narrowed form because handleOneKey looks them up with values read
			// back from the table.
			Object dup = key_mapping.put(column.narrow(value), data);
			// A repeated key makes the whole batch fail, and the message asks the user to change
			// the candidate key fields.
			if (dup != null) {
				throw new IscBizException(String.format(ResManager.loadKDString(
						"根据字段（%1$s）对目标数据进行唯一性检查，发现其中存在重复值（%2$s），请修改方案中选择的候选键字段。",
						"DataTableBatchLoadApplication_7", "isc-iscx-platform-core",
						new Object[0]), field, value));
			}
		}
		return key_mapping;
	}

	/**
	 * 执行insert&update
	 */
	private void doBatchAction(ConnectionWrapper cn, Table table, List<Data> for_insert, List<Data> for_update) {
		String action = dataTableLoad.getDataAction();
		// "_INSERT" writes only new records, "_UPDATE" writes only existing ones, and "_SAVE"
		// writes both. The records that are left out are flagged NOP with a reason, and any other
		// action throws.
		switch (action) {
		case "_INSERT":
			batchInsert(cn, table, for_insert);
			setFlag(for_update, "NOP", ResManager.loadKDString("忽略已存在的数据",
					"DataTableBatchLoadApplication_10", "isc-iscx-platform-core", new Object[0]));
			break;
		case "_UPDATE":
			batchUpdate(cn, table, for_update);
			setFlag(for_insert, "NOP", ResManager.loadKDString("忽略不存在的数据",
					"DataTableBatchLoadApplication_11", "isc-iscx-platform-core", new Object[0]));
			break;
		case "_SAVE":
			batchInsert(cn, table, for_insert);
			batchUpdate(cn, table, for_update);
			break;
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s",
					"DataTableBatchLoadApplication_8", "isc-iscx-platform-core", new Object[0]), action));
		}
	}

	private void batchUpdate(ConnectionWrapper cn, Table table, List<Data> for_update) {
		// An empty group returns early and sets no flags.
		if (for_update.isEmpty())
			return;
		List<Column> setFields = getColumns(table, dataTableLoad.getUpdateFields());
		// When every configured field is a candidate key or a primary key there is nothing to set,
		// so the records are flagged NOP and no SQL runs.
		if (setFields.isEmpty()) {
			setFlag(for_update, "NOP", ResManager.loadKDString("没有可修改的字段",
					"DataTableBatchLoadApplication_12", "isc-iscx-platform-core", new Object[0]));
			return;
		}

		List<Column> judgeFields = getColumns(table, dataTableLoad.getJudgeFields());
		// Parameters are the SET columns followed by the WHERE columns, and the row and type
		// builders below keep that same order. With set [a,b] and key [k] the SQL is "UPDATE T SET
		// a=?,b=? WHERE k=?" and each row is [a,b,k].
		String sql = prepareUpdateSQL(table, setFields, judgeFields);
		List<List<Object>> batch = prepareBatchForUpdate(for_update, setFields, judgeFields);
		List<Integer> types = prepareParamTypes(setFields, judgeFields);

		cn.executeBatch(sql, batch, types);
		setFlag(for_update, "UPDATE", null);
	}

	private List<Integer> prepareParamTypes(List<Column> setFields, List<Column> judgeFields) {
		List<Integer> types = new ArrayList<Integer>(setFields.size());
		for (Column f : setFields) {
			types.add(f.getSqlType());
		}
		for (Column f : judgeFields) {
			types.add(f.getSqlType());
		}
		return types;
	}

	private List<List<Object>> prepareBatchForUpdate(List<Data> for_update, List<Column> setFields,
			List<Column> judgeFields) {
		List<List<Object>> batch = new ArrayList<List<Object>>(for_update.size());
		for (Data data : for_update) {
			List<Object> row = new ArrayList<Object>(setFields.size() + judgeFields.size());
			Map<String, Object> input = data.getInput();
			for (Column f : setFields) {
				readValue(input, f, row);
			}
			for (Column f : judgeFields) {
				readValue(input, f, row);
			}
			batch.add(row);
		}
		return batch;
	}

	private void readValue(Map<String, Object> input, Column field, List<Object> row) {
		DataType t = field.getDataType();
		String key = field.getName();
		Object outerValue = input.get(key);
		// An explicit null is written as null; only a key that is absent from the input throws.
		if (outerValue == null && !input.containsKey(key)) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"数据表（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。",
					"DataTableBatchLoadApplication_9", "isc-iscx-platform-core", new Object[0]),
					dataTableLoad.getInput(), key));
		}
		// The value is narrowed to the column's type first and then converted into its stored
		// form.
		row.add(t.forSave(t.narrow(outerValue)));
	}

	private static String prepareUpdateSQL(Table tar_table, List<Column> setFields, List<Column> judgeFields) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
		for (int i = 0; i < setFields.size(); i++) {
			Column c = setFields.get(i);
			if (i > 0) {
				sql.append(',');
			}
			sql.append(c.getBinding()).append("=?");
		}
		sql.append(" WHERE ");
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(judgeFields.get(i).getBinding()).append("=?");
		}
		return sql.toString();
	}

	private void batchInsert(ConnectionWrapper cn, Table table, List<Data> for_insert) {
		if (for_insert.isEmpty())
			return;
		// The insert fields also include the candidate keys and primary keys, unlike the update
		// fields.
		List<String> fields = dataTableLoad.getInsertFields();
		String sql = TableUtil.prepareInsertSQL(table, fields);
		List<Column> params = new ArrayList<Column>(fields.size());
		List<Integer> types = new ArrayList<Integer>(fields.size());
		for (String name : fields) {
			Column f = table.getField(name);
			params.add(f);
			types.add(f.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<List<Object>>(for_insert.size());
		for (Data data : for_insert) {
			List<Object> row = new ArrayList<Object>(params.size());
			Map<String, Object> input = data.getInput();
			for (Column f : params) {
				readValue(input, f, row);
			}
			batch.add(row);
		}
		cn.executeBatch(sql, batch, types);
		// Flags are set only after executeBatch returns, so a failing batch leaves these records
		// unflagged.
		setFlag(for_insert, "INSERT", null);
	}

	private void setFlag(List<Data> list, String flag, String reason) {
		for (Data data : list) {
			data.getOutput().put("type", flag);
			if (reason != null) {
				data.getOutput().put("reason", reason);
			}
		}
	}

}
