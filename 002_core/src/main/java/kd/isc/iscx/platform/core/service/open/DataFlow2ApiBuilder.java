/*
 * Publishes a data flow trigger as an "openapi_customapi" record, and can later disable that
 * record. The record's id is the trigger id, so publish and unpublish always address the same
 * record. publish loads the record or creates a new one, then fills the header from the trigger.
 * It rebuilds the request body tree from the event's parameter schema, sets a single response
 * field, and saves without a permission check. unpublish only changes status and enable on a
 * record that already exists.
 */
package kd.isc.iscx.platform.core.service.open;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.IDService;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.OpenApiField;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

public class DataFlow2ApiBuilder {

	/**
	 * Id of the data flow trigger; it also serves as the primary key of the API record.
	 */
	private long dataFlowTriggerId;

	/**
	 * Supplies the request parameter schema and whether the request carries an array of records.
	 */
	private ApiEvent event;

	public DataFlow2ApiBuilder(ApiEvent event, long dataFlowTriggerId) {
		this.dataFlowTriggerId = dataFlowTriggerId;
		this.event = event;

	}

	/**
	 * The record must be loaded or created first, because every later step writes into it; the
	 * save result goes to CommonUtil.check.
	 */
	public void publish() {
		DynamicObject api = getWebApiDynamicObject();
		setHeaderInfo(api);
		setInputParams(api);
		setOutputParams(api);
		OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[] { api },
				CommonUtil.getSkipPermissionOption());
		CommonUtil.check(result);
	}

	private void setInputParams(DynamicObject api) {
		StructSchema schema = event.getParams().getDataType();
		DynamicObjectCollection bodyEntries = api.getDynamicObjectCollection("bodyentryentity");
		// Clearing the old entries makes a republish replace the body tree instead of appending
		// duplicates.
		bodyEntries.clear();
		// For an array event, the schema fields hang under a "$batch" struct, so they sit at level
		// 2; otherwise they sit at the root with pid 0 and level 1.
		if (event.isArray()) {

			// 创建一个 结构 表示 $batch,值为数组 即“数据包”
			long batchParentBodyId = addBatchParentBody(bodyEntries);
			addBodyInputs(batchParentBodyId, schema, bodyEntries, 2);
		} else {
			addBodyInputs(0L, schema, bodyEntries, 1);
		}
	}

	/**
	 * Adds one body entry per field, linked to its parent through pid and nested by level,
	 * recursing depth-first into struct fields. For example, schema {a: text, b: struct {c}} at
	 * the root gives a (pid 0, level 1), then b (pid 0, level 1), then c (pid = b's id, level 2).
	 */
	private void addBodyInputs(long pid, StructSchema schema, DynamicObjectCollection bodyEntries, int level) {
		for (int i = 0; i < schema.fieldCount(); i++) {
			DynamicObject entry = bodyEntries.addNew();

			Field field = schema.getField(i);
			// The child entries of a struct use this id as their pid, so it is generated before
			// any recursion.
			long id = IDService.get().genLongId();
			entry.set("id", id);
			entry.set("paramname", field.getName());
			entry.set("bodyparamdes", field.getLabel());
			String typeDef = field.getTypeDef();
			DataType type = OpenApiField.structTypeToOpenApiType(typeDef);
			Object example = type.defaultValue();
			// A "-" default is stored as an empty example; any other default is stored as its JSON
			// text.
			entry.set("example", "-".equals(example) ? "" : Json.toString(example, true));
			entry.set("paramtype", type.type());
			entry.set("is_req_mul_value", field.isMultiple());
			entry.set("must", field.isRequired() ? "1" : "0");
			entry.set("pid", pid);
			entry.set("body_level", level);
			if (DataType.STRUCT == type) {
				kd.isc.iscb.util.dt.DataType fieldType = field.getType();
				// A field that maps to the open API struct type but whose type is not a
				// StructSchema gets no child entries.
				if (fieldType instanceof StructSchema) {
					StructSchema structSchema = (StructSchema) fieldType;
					addBodyInputs(id, structSchema, bodyEntries, level + 1);
				}
			}
		}
	}

	/**
	 * Adds the optional, multi-valued root struct named "$batch" and returns its id, which becomes
	 * the pid of the schema fields.
	 */
	private long addBatchParentBody(DynamicObjectCollection bodyEntries) {
		DynamicObject entry = bodyEntries.addNew();

		long id = IDService.get().genLongId();
		entry.set("id", id);
		entry.set("paramname", "$batch");
		entry.set("bodyparamdes", ResManager.loadKDString("批量数据包", "DataFlow2ApiBuilder_2",
				"isc-iscx-platform-core"));
		entry.set("paramtype", DataType.STRUCT.type());
		entry.set("is_req_mul_value", true);
		entry.set("must", "0");
		entry.set("pid", 0L);
		entry.set("body_level", 1);
		return id;
	}

	/**
	 * The single response field dataFlowInstId matches the key that DataFlow2ApiDispatcher puts in
	 * its success data.
	 */
	private void setOutputParams(DynamicObject api) {
		DynamicObjectCollection respEntries = api.getDynamicObjectCollection("respentryentity");
		respEntries.clear();
		DynamicObject respEntry = respEntries.addNew();

		long id = IDService.get().genLongId();
		respEntry.set("ID", id);
		respEntry.set("respparamname", "dataFlowInstId");
		respEntry.set("respdes", ResManager.loadKDString("数据流实例ID", "DataFlow2ApiBuilder_3",
				"isc-iscx-platform-core"));
		DataType openApiType = DataType.LONG;
		Object example = openApiType.defaultValue();
		respEntry.set("respparamtype", openApiType.type());
		respEntry.set("respexample", "-".equals(example) ? "-" : Json.toString(example, true));
		respEntry.set("is_resp_mul_value", false);
		respEntry.set("pid", 0L);
		respEntry.set("resp_level", 1);
	}

	private void setHeaderInfo(DynamicObject api) {
		DataFlowTrigger trigger = DataFlowTrigger.get(dataFlowTriggerId);

		api.set("number", trigger.getNumber());
		api.set("name", trigger.getName());
		// A trigger numbered X is exposed at "/v2/iscx/data_flow/X"; the dispatcher reads that
		// number back as the API number.
		api.set("urlformat", "/v2/iscx/data_flow/" + trigger.getNumber());
		api.set("appid", "2SLS+84NGM=B");
		api.set("apiservicetype", 2);
		api.set("enable", 1);
		api.set("status", "C");
		api.set("httpmethod", 1);
		api.set("version", "2");
		// Calls to this API are handled by DataFlow2ApiDispatcher.route, named by class and method
		// here.
		api.set("classname", DataFlow2ApiDispatcher.class.getName());
		api.set("methodname", "route");
		api.set("customsort", 1338403334104677376L);
		api.set("apideftype", ApiDefType.WSDL.getCode());
		api.set("discription", ResManager.loadKDString("集成云数据流启动方案启用时发布此API，如果需要启用/禁用API应该在“集成云 - 数据流 - 启动方案”处操作，否则将导致二者状态不一致。",
				"DataFlow2ApiBuilder_1", "isc-iscx-platform-core"));
	}

	/**
	 * Creator and create time are set only when the record is new; a republish updates only the
	 * modifier and modify time.
	 */
	private DynamicObject getWebApiDynamicObject() {
		long id = dataFlowTriggerId;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject api;
		if (QueryServiceHelper.exists("openapi_customapi", id)) {
			api = BusinessDataServiceHelper.loadSingle(id, "openapi_customapi");
			api.set("modifier", userId);
			api.set("modifytime", now);
		} else {
			api = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
			api.set("id", id);
			api.set("modifier", userId);
			api.set("modifytime", now);
			api.set("creator", userId);
			api.set("createtime", now);
		}
		return api;
	}

	// 禁用
	public void unpublish() {
		long id = dataFlowTriggerId;
		// If no record exists this does nothing; an existing record is kept and only switched off,
		// not deleted.
		if (QueryServiceHelper.exists("openapi_customapi", id)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "openapi_customapi");
			obj.set("status", "D");
			obj.set("enable", "0");
			OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[] { obj },
					CommonUtil.getSkipPermissionOption());
			CommonUtil.check(result);
		}
	}

}
