/*
 * Holds the configuration of a consumer that writes to a database table, read from a details map:
 * batch size, data action, and three field lists. The constructor checks every configured field
 * against the input schema and requires at least one candidate key. build and
 * getDataConsumerApplication pick the batch application when the batch size is above 1, and the
 * single-record application otherwise. DataTableLoadParser creates instances from stored details.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * 写入数据库表，通过指定的判断字段判断是新增还是修改。
 * 
 */
public class DataTableLoad extends AbstractDataConsumer implements BatchSupportable {
	private int batchSize;
	private String dataAction;
	private List<String> judgeFields;
	private List<String> updateFields;
	private List<String> insertFields;

	private DataTableLoad(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.batchSize = D.i(details.get("batch_size"));
		this.dataAction = D.s(details.get("data_action"));

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
		initAssignedFields(fields);
	}

	private void initAssignedFields(List<Map<String, Object>> fields) {
		// Sets collapse duplicate field names, so the resulting lists follow HashSet iteration
		// order rather than the configured order.
		Set<String> judgeFields = new HashSet<String>(fields.size());
		Set<String> insertFields = new HashSet<String>(fields.size());

		StructSchema schema = getInput().getDataType();
		for (Map<String, Object> f : fields) {
			String name = D.s(f.get("field_name"));
			// Any field that is not in the input schema aborts construction.
			if (schema.getField(name) != null) {
				insertFields.add(name);
				if (D.x(f.get("is_candidate_key"))) {
					judgeFields.add(name);
				}
			} else {
				throw new IscBizException(String.format(
						ResManager.loadKDString("%1$s中引用的字段（%2$s）在不存在。", "DataTableLoad_3",
								"isc-iscx-platform-core", new Object[0]),
						this, name));
			}
		}

		if (judgeFields.isEmpty()) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("%s未指定候选键字段。", "DataTableLoad_4", "isc-iscx-platform-core", new Object[0]),
					this));
		}

		// Both lists are copied before insertFields is reduced below, so the insert list keeps the
		// candidate keys.
		this.judgeFields = Collections.unmodifiableList(new ArrayList<String>(judgeFields));
		this.insertFields = Collections.unmodifiableList(new ArrayList<String>(insertFields));

		// Update fields are the insert fields minus the candidate keys and the schema primary
		// keys. For example, id (primary key), code (candidate key) and name give insert {id,
		// code, name} and update {name}.
		insertFields.removeAll(judgeFields);
		for (Field f : schema.getPrimaryKeyFields()) {
			// 即使主键被配置了，也不会更新到已存在的数据
			insertFields.remove(f.getName());
		}

		updateFields = Collections.unmodifiableList(new ArrayList<String>(insertFields));
	}

	@Override
	public boolean isBatchMode() {
		// A batch size of 0 or 1, including a missing value read as 0, selects single-record mode.
		return batchSize > 1;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public String getDataAction() {
		return dataAction;
	}

	public List<String> getJudgeFields() {
		return judgeFields;
	}

	public List<String> getUpdateFields() {
		return updateFields;
	}

	public List<String> getInsertFields() {
		return insertFields;
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
		if (batchMode) {
			node.biz(new DataTableBatchLoadApplication(connector, this, batchSize), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new DataTableLoadApplication(connector, this));
		}
	}

	@Override
	public Object getDataConsumerApplication(Connector connector) {
		// Uses the same threshold as isBatchMode.
		if (batchSize <= 1) {
			return new DataTableLoadApplication(connector, this);
		} else {
			return new DataTableBatchLoadApplication(connector, this, batchSize);
		}
	}

	public static final class DataTableLoadParser extends ResourceType {

		public DataTableLoadParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataTableLoad(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}

	}

}
