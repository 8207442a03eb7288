/*
 * Writes one record at a time. It copies the configured insert fields out of the incoming map,
 * requiring every field to be present. It then passes the record to the connection factory's
 * doDataAction together with the candidate keys and the data action, and returns the response's
 * id, type and message. The table metadata is looked up lazily once and cached per instance
 * through double-checked locking.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

class DataTableLoadApplication extends AbstractDataConsumerApplication {
	private DataTableLoad dataTableLoad;

	DataTableLoadApplication(Connector connector, DataTableLoad dataTableLoad) {
		super(connector, dataTableLoad);
		this.dataTableLoad = dataTableLoad;
	}

	@Override
	public Map<String, Object> invoke(Execution execution, ConnectionWrapper cn, Map<String, Object> tar) {
		Map<String, Object> data = new HashMap<String, Object>(tar.size());
		for (String field : dataTableLoad.getInsertFields()) {
			Object value = tar.get(field);
			// A field present with a null value is passed on as null; only a missing field throws.
			if (value == null && !tar.containsKey(field)) {
				String message = String.format(ResManager.loadKDString(
						"数据表（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。",
						"DataTableLoadApplication_3", "isc-iscx-platform-core", new Object[0]),
						dataTableLoad.getInput(), field);
				throw new IscBizException(message);
			}
			data.put(field, value);
		}

		// The candidate key list is passed under the single key "$".
		Map<String, List<String>> judgeFields = new HashMap<String, List<String>>(1);
		judgeFields.put("$", dataTableLoad.getJudgeFields());

		ConnectionFactory factory = cn.getFactory();
		Table table = getTable(cn);
		Response res = factory.doDataAction(cn, data, table, Collections.emptyMap(), judgeFields,
				Collections.singletonList(dataTableLoad.getDataAction()));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", res.getId());
		// D.s turns the response type into a string for the result map.
		map.put("type", D.s(res.getType()));
		map.put("message", res.getErrorMessage());
		return map;
	}

	private volatile Table table;

	private final Table getTable(ConnectionWrapper cn) {
		Table table = this.table;
		if (table == null) {
			table = initTable(cn);
		}
		return table;
	}

	/**
	 * The null check is repeated under the lock, so only the first caller's connection is used to
	 * resolve the table.
	 */
	private synchronized Table initTable(ConnectionWrapper cn) {
		Table table = this.table;
		if (table == null) {
			String tableName = ((DataTable) dataTableLoad.getInput()).getTableName();
			this.table = table = ConnectionManager.getTable(cn, tableName);
		}
		return table;
	}

}
