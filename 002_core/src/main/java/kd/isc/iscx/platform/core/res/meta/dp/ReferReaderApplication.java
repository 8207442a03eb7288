/*
 * Per-row reference reader. It takes the current master data from the execution and reads the
 * foreign key from the master field, narrowed to the reference primary key type. It queries the
 * reference model with an equality filter on that key and stores the matching record, or null, in
 * the master data under the reference alias.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * 主表的字段中保存引用eb的id，通过id查询eb。
 * 
 *
 */
public class ReferReaderApplication implements Application {

	private ReferReader reader;

	private Connector connector;

	public ReferReaderApplication(ReferReader reader, Connector connector) {
		this.reader = reader;
		this.connector = connector;
	}

	/**
	 * Nothing is prepared in advance; all work happens in invoke.
	 */
	public void compile(VariableScope scope) {
	}

	public void invoke(Execution e) {
		Map<String, Object> data = Util.getInputData(e, this.reader);

		Object masterFkId = getMasterFkId(this.reader, data);

		Map<String, Object> ref = queryRefer(masterFkId);

		// The master data map is changed in place; the alias is set to null when no record
		// matched.
		data.put(this.reader.getRefAlias(), ref);
	}

	private Map<String, Object> queryRefer(Object masterFkId) {
		if (masterFkId == null) {
			return null;
		}

		List<Map<String, Object>> filters = generateFilters(masterFkId);

		AbstractDataModel referModel = this.reader.getRefModel();
		// 处理db连接和sql生成
		List<Map<String, Object>> list;
		try (ConnectionWrapper connection = this.connector.getConnection())
		{
			DataQuery query = new DataQuery(//
					this.reader.getId(), //
					this.reader.getNumber(), //
					this.reader.getName(), //
					referModel, //
					referModel, //
					this.reader.getRequired(), //
					filters);
			list = DataCompareUtil.queryList(connection, query, 0, null);
		}

		// Returns the first query row whose primary key equals the narrowed foreign key by
		// Objects.equals; rows that fail this check are skipped.
		for (Map<String, Object> ref : list) {
			if (Objects.equals(masterFkId, ref.get(this.reader.getRefPrimaryKeyField())))
				return ref;
		}
		return null;
	}

	/**
	 * Shared with the batched reader. It narrows the raw field value to the reference key type and
	 * throws NullPointerException naming the field when the result is null, so a master row
	 * without a foreign key fails the call.
	 */
	static Object getMasterFkId(ReferReader reader, Map<String, Object> data) {
		DataType pkType = reader.getRefPrimaryKeyType();

		String masterFkField = reader.getMasterForeignKeyField();
		Object masterFkId = pkType.narrow(data.get(masterFkField));

		if (masterFkId == null) {
			throw new NullPointerException(masterFkField + " is null.");
		}

		return masterFkId;
	}

	/**
	 * Single equality filter on the reference primary key, in the same map layout used by the
	 * other readers.
	 */
	private List<Map<String, Object>> generateFilters(Object masterFkId) {
		Map<String, Object> item = new HashMap<String, Object>(4);
		item.put("filter_column", this.reader.getRefPrimaryKeyField());
		item.put("filter_compare", "=");
		item.put("filter_value_fixed", masterFkId);
		return Collections.singletonList(item);
	}
}
