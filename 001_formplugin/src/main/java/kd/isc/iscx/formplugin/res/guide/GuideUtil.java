/*
 * Builds the resources a data-flow setup guide produces: data queries, timer, manual and
 * business-event triggers, field and script mappings, entity and table load actions, and notice
 * sends. Each builder fills a details map and hands it to ResourceEditorUtil along with a
 * generated number and a localized name. getDataFlowParams then assembles a flow definition from
 * the created resource ids: connectors deduplicated by number, an input chosen by trigger type,
 * and a chain of nodes linked by edges between neighbours. createDataFlow persists that
 * definition, and saveDataFlowGuideInfo stores the guide's raw answers as JSON.
 */
package kd.isc.iscx.formplugin.res.guide;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.formplugin.res.fm.FieldMappingUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ModelUtil;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * The class has no fields, so no state is shared between calls; each method depends only on its
 * arguments and on resources loaded from storage.
 */
public class GuideUtil {
	/**
	 * Delegates directly to ModelUtil.createModel with the same two ids.
	 */
	public static DynamicObject createModel(long importMetadataPK, long catalogId) {
		return ModelUtil.createModel(importMetadataPK, catalogId);
	}

	/**
	 * Maps a src_ or tar_ key to the same filter name, so the source and target sides filter on
	 * one property; any other key gives null, which callers must handle.
	 */
	public static Object getFilterKey(String key) {
		switch (key) {
		case "src_industry":
		case "tar_industry":
			return "Industry";
		case "src_module":
		case "tar_module":
			return "Module";
		case "src_system":
		case "tar_system":
			return "System";
		default:
			return null;
		}
	}

	/**
	 * 创建目标模型数据加载资源
	 */
	public static long createTarDataLoad(DynamicObject output, DynamicObject catalog) {
		// 根据数据模型类型创建实体操作或数据表操作
		DynamicObject type = (DynamicObject) output.get("type");
		// The type's number decides which kind of load action is built for the target model.
		String t_type = D.s(type.get("number"));

		if ("DataModel.Entity".equals(t_type)) {
			return createEntityAction(output, catalog);
		} else if ("DataModel.Table".equals(t_type)) {
			return createTableAction(output, catalog);
		}
		// Any type other than DataModel.Entity or DataModel.Table creates nothing and yields 0
		// instead of a resource id.
		return 0;
	}

	/**
	 * 创建数据查询资源
	 */
	public static DynamicObject createDataQuery(DynamicObject output, DynamicObject catalog) {
		// ts_field starts as "id" so the key is present even when the output has no fields.
		Map<String, Object> details = new HashMap<>();
		details.put("ts_field", "id");
		// The query's input is the shared resource numbered EMPTY_QUERY_PARAMS, not something
		// built per query.
		DynamicObject input = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[] { new QFilter("number", "=", "EMPTY_QUERY_PARAMS") });
		details.put("input", ResourceEditorUtil.toMap(input));
		details.put("output", ResourceEditorUtil.toMap(output));
		details.put("filters", new ArrayList<>());
		List<Map<String, Object>> result_fields = getFieldsList(output);
		details.put("result_fields", result_fields);
		details.put("order_by_fields", new ArrayList<>());
		// Only when fields exist is the default replaced by the first field whose name has no dot.
		if (!result_fields.isEmpty())
			details.put("ts_field", getTsField(result_fields));
		// The number hashes the output number plus the current time in milliseconds, so repeated
		// calls for the same output give different numbers.
		return ResourceEditorUtil.createResourceDynamic("DataExtract.DataQuery", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_数据查询", "GuideUtil_11", "isc-iscx-platform-formplugin"), output.getString("name")), "", catalog, details);
	}

	/**
	 * Returns the first field name without a dot; for ["entry.qty", "billno"] it returns "billno",
	 * and if every name has a dot it returns null.
	 */
	private static String getTsField(List<Map<String, Object>> result_fields) {
		for (Map<String, Object> map : result_fields) {
			String str = D.s(map.get("field_name"));
			if (!str.contains("."))
				return str;
		}
		return null;
	}

	/**
	 * Wraps a data provider in a timer trigger; a null schedule falls back to the cron expression
	 * "0 30 2 * * ?", which in the seconds-minutes-hours field order fires daily at 02:30:00.
	 */
	public static DynamicObject createAutoRes(DynamicObject output, DynamicObject res, DynamicObject catalog, String schedule) {
		Map<String, Object> details = new HashMap<>();
		// Input and output are copied from the provider first, then the provider itself is stored
		// under data_provider.
		ResourceEditorUtil.setInputAndOutputFromDataProvider(details, res);
		details.put("data_provider", ResourceEditorUtil.toMap(res));
		details.put("schedule", schedule == null ? "0 30 2 * * ?" : schedule);
		return ResourceEditorUtil.createResourceDynamic("EventModel.Timer", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_定时启动", "GuideUtil_12", "isc-iscx-platform-formplugin"), output.getString("name")), null, catalog, details);
	}

	/**
	 * Same as createAutoRes but with no schedule; like it, this returns the DynamicObject from
	 * createResourceDynamic rather than an id.
	 */
	public static DynamicObject createManualRes(DynamicObject output, DynamicObject res, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		ResourceEditorUtil.setInputAndOutputFromDataProvider(details, res);
		details.put("data_provider", ResourceEditorUtil.toMap(res));
		return ResourceEditorUtil.createResourceDynamic("EventModel.Manual", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_人工启动", "GuideUtil_13", "isc-iscx-platform-formplugin"), output.getString("name")), null, catalog, details);
	}

	/**
	 * Builds a business-event trigger in which entity and data_model both point to the output;
	 * event starts null and batch_size 0.
	 */
	public static long createEventRes(DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("entity", ResourceEditorUtil.toMap(output));
		details.put("data_model", ResourceEditorUtil.toMap(output));
		details.put("event", null);
		details.put("batch_size", 0);
		// Every field of the output is selected by default.
		List<Map<String, Object>> select_fields = getFieldsList(output);
		details.put("select_fields", select_fields);
		return ResourceEditorUtil.createResource("EventModel.BizEvent", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_单据事件", "GuideUtil_14", "isc-iscx-platform-formplugin"), output.getString("name")), null, catalog, details);
	}

	/**
	 * Loads all fields of the resource by id and turns each data_type into a string through D.s so
	 * the maps carry plain text.
	 */
	private static List<Map<String, Object>> getFieldsList(DynamicObject res) {
		List<Map<String, Object>> select_fields = Util.getAllFields(D.l(res.get("id")));
		for (Map<String, Object> map : select_fields) {
			map.put("data_type", D.s(map.get("data_type")));
		}
		return select_fields;
	}

	/**
	 * 创建目标表操作
	 */
	public static long createTableAction(DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ResourceEditorUtil.toMap(output));
		// Every load action shares the resource numbered RESPONSE_OF_DATA_LOAD as its output.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[] { new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD") });
		details.put("output", ResourceEditorUtil.toMap(dynamicObject));
		List<Map<String, Object>> fields = new ArrayList<>();
		Map<String, Object> map = new HashMap<>();
		map.put("field_label", "");
		map.put("data_type", "");
		map.put("is_candidate_key", "true");
		// Each key row gets a fresh id from IDService, stored as a string.
		map.put("id", D.s(IDService.get().genLongId()));
		// The cast requires the output to be a DataTable; createTarDataLoad only routes
		// DataModel.Table outputs here.
		DataTable table = (DataTable) ResourceUtil.getResource(output.getLong("id"));
		map.put("field_name", table.getDataType().getPrimaryKey().getName());
		// The primary key is the only row, so it takes seq 1.
		map.put("seq", 1);
		fields.add(map);
		details.put("fields", fields);
		details.put("data_action", "_SAVE");
		details.put("batch_size", 100);
		return ResourceEditorUtil.createResource("DataLoad.TableAction", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_目标数据表操作", "GuideUtil_15", "isc-iscx-platform-formplugin"), output.getString("name")), "", catalog, details);
	}

	/**
	 * 创建目标实体操作
	 */
	public static long createEntityAction(DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ResourceEditorUtil.toMap(output));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[] { new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD") });
		details.put("output", ResourceEditorUtil.toMap(dynamicObject));
		details.put("proxy_user", "");
		details.put("batch_size", 10);
		List<Map<String, Object>> fields = new ArrayList<>();
		Map<String, Object> map = new HashMap<>();
		map.put("field_label", "");
		map.put("data_type", "");
		map.put("is_candidate_key", "true");
		map.put("id", D.s(IDService.get().genLongId()));
		// The cast requires the output to be a DataEntity, which createTarDataLoad ensures by
		// routing only DataModel.Entity here.
		DataEntity entity = (DataEntity) ResourceUtil.getResource(output.getLong("id"));
		map.put("field_name", entity.getDataType().getPrimaryKey().getName());
		map.put("seq", 1);
		fields.add(map);
		details.put("fields", fields);
		details.put("operation", "");
		details.put("operation_options", "");
		return ResourceEditorUtil.createResource("DataLoad.EntityAction", generateNumber(output.getString("number") + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_目标实体操作", "GuideUtil_16", "isc-iscx-platform-formplugin"), output.getString("name")), "", catalog, details);
	}

	/**
	 * 通知发送
	 */
	public static long createNoticeSend(DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("data_model", ResourceEditorUtil.toMap(output));
		details.put("ierp_user_list", "");
		details.put("header", "");
		details.put("ierp_user_json", null);
		details.put("ierp_user_expr", "");
		details.put("content", "");
		// Number and name are read through D.s here rather than getString.
		return ResourceEditorUtil.createResource("DataLoad.NoticeSend", generateNumber(D.s(output.get("number")) + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%s_通知发送", "GuideUtil_17", "isc-iscx-platform-formplugin"), D.s(output.get("name"))), "", catalog, details);
	}

	/**
	 * Hashes the name with Hash.mur32 and ensures the result starts with a letter, then appends
	 * "_G".
	 */
	public static String generateNumber(String name) {
		String number = Hash.mur32(name);
		char c = number.charAt(0);
		// A leading digit is shifted into the range 'G'..'P' and prepended; for a hash starting
		// with '3', 51 + 71 - 48 = 74 gives 'J', so "3a…" becomes "J3a…_G".
		if (c >= '0' && c <= '9')
			number = (char) (c + 'G' - '0') + number;
		return number + "_G";
	}

	/**
	 * 创建字段映射
	 */
	public static long createFieldMapping(DynamicObject input, DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ResourceEditorUtil.toMap(input));
		// The source system is the scope name of the input resource, looked up by its primary key.
		details.put("src_system", ResourceUtil.getResource(D.l(input.getPkValue())).getScopeName());
		details.put("output", ResourceEditorUtil.toMap(output));
		details.put("tar_system", ResourceUtil.getResource(D.l(output.getPkValue())).getScopeName());

		// Mapping items are derived from the input and output resource ids together.
		List<PropModelMappingItem> items = FieldMappingUtil.getPropModelMappingItemList(D.l(input.get("id")), D.l(output.get("id")));
		// A new, unsaved mapping object serves only as a container for the entry collection, which
		// is cleared before it is filled.
		DynamicObject mappingObj = BusinessDataServiceHelper.newDynamicObject("iscx_res_transfer_field_m");
		DynamicObjectCollection entries = mappingObj.getDynamicObjectCollection("mapping_entries");
		entries.clear();
		// srcid holds the output's id and is passed to addEntry together with start index 0.
		long srcid = D.l(output.get("id"));
		int i = 0;
		FieldMappingUtil.addEntry(entries, items, i, srcid);
		// The filled entries are turned into plain maps so they can sit in details.
		List<Map<String, Object>> mapping_entries = ResourceEditorUtil.toList(entries);
		details.put("mapping_entries", mapping_entries);

		// Both the input and output numbers go into the hashed number, so each pair gets its own
		// mapping number.
		return ResourceEditorUtil.createResource("DataMapping.FieldMapping", generateNumber(D.s(input.get("number")) + D.s(output.get("number")) + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%1$s%2$s_字段映射", "GuideUtil_18", "isc-iscx-platform-formplugin"), D.s(input.get("name")), D.s(output.get("name"))), "", catalog, details);
	}

	/**
	 * 创建转换脚本
	 */
	public static long createScriptMapping(DynamicObject input, DynamicObject output, DynamicObject catalog) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ResourceEditorUtil.toMap(input));
		details.put("src_system", ResourceUtil.getResource(D.l(input.getPkValue())).getScopeName());
		details.put("output", ResourceEditorUtil.toMap(output));
		details.put("tar_system", ResourceUtil.getResource(D.l(output.getPkValue())).getScopeName());
		// The script mapping starts with no scripts, a timeout of 30 and no dependencies.
		details.put("ext_script", null);
		details.put("ext_script_tag", null);
		details.put("timeout", 30);
		details.put("depends", new ArrayList<>());
		details.put("default_script", "");
		details.put("default_script_tag", "");

		return ResourceEditorUtil.createResource("DataMapping.ScriptMapping", generateNumber(D.s(input.get("number")) + D.s(output.get("number")) + "_" + System.currentTimeMillis()), String.format(ResManager.loadKDString("%1$s%2$s_转换脚本", "GuideUtil_19", "isc-iscx-platform-formplugin"), D.s(input.get("name")), D.s(output.get("name"))), "", catalog, details);
	}

	/**
	 * Links consecutive nodes in list order, so n nodes give n-1 edges with ids n+1 to 2n-1; for
	 * node ids [1, 3, 4, 2] it yields edge 5: 1→3, edge 6: 3→4 and edge 7: 4→2.
	 */
	private static List<Map<String, Object>> getEdges(List<Map<String, Object>> nodes) {
		List<Map<String, Object>> edges = new ArrayList<>(nodes.size() - 1);
		List<Integer> nodeList = new ArrayList<>(nodes.size());
		for (Map<String, Object> node : nodes) {
			// Node ids are read as ints through D.i.
			nodeList.add(D.i(node.get("id")));
		}
		//连线id从节点数+1开始编号
		int edgeID = nodeList.size() + 1;
		for (int i = 0; i < nodeList.size() - 1; i++) {
			//依次连接相邻的两个节点
			edges.add(getEdge(edgeID, nodeList.get(i), nodeList.get(i + 1)));
			edgeID++;
		}
		return edges;
	}

	/**
	 * Every edge is Normal and carries the same fixed from and to values; LinkedHashMap keeps the
	 * key order when serialized.
	 */
	private static Map<String, Object> getEdge(int id, int srcNodeId, int dstNodeId) {
		Map<String, Object> edgesMap = new LinkedHashMap<>();
		edgesMap.put("type", "Normal");
		edgesMap.put("id", id);
		edgesMap.put("src_node_id", srcNodeId);
		edgesMap.put("dst_node_id", dstNodeId);
		edgesMap.put("from", 6);
		edgesMap.put("to", 4);
		return edgesMap;
	}

	/**
	 * Lays nodes out left to right: start (id 1), the field mapping (id 3), then script mapping,
	 * entity load, table load and notice send, each only if its id is non-zero, and finally end
	 * (id 2). With only a table load added, ids run 1, 3, 4, 2 at x positions 250, 500, 750, 1000.
	 */
	private static List<Map<String, Object>> getNodes(String triggerType, Map<String, Object> dataModelId, Map<String, Object> connections) {
		// The capacity is only a size hint; the list grows as needed.
		List<Map<String, Object>> nodes = new ArrayList<>(dataModelId.size() + 1);
		int index = 1;
		Map<String, Object> startModel = getDataModel(dataModelId,"start_model");  //启动节点的Map
		addNodes(nodes, 1, triggerType, startModel, "Starter", index, connections);
		int handlerId = 3;
		Map<String,Object> fieldMapping = getDataModel(dataModelId,"fieldMapping_model");
		//现在的位置索引加1
		index ++;
		// The field mapping is added unconditionally, so fieldMapping_model must hold a loadable
		// resource id.
		addNodes(nodes, handlerId, "DataMapping.FieldMapping", fieldMapping, "Handler", index, connections);
		if(D.l(dataModelId.get("scriptMapping_model")) != 0){
			Map<String,Object> scriptMappingModel = getDataModel(dataModelId,"scriptMapping_model");
			// Handler ids rise by one only for each optional node actually added, so they stay
			// contiguous.
			handlerId = handlerId + 1;
			index ++;
			addNodes(nodes, handlerId, "DataMapping.ScriptMapping", scriptMappingModel, "Handler", index, connections);
		}
		if(D.l(dataModelId.get("entityLoad_model")) != 0){
			Map<String,Object> entityLoad = getDataModel(dataModelId,"entityLoad_model");
			handlerId = handlerId + 1;
			index ++;
			addNodes(nodes, handlerId, "DataLoad.EntityAction", entityLoad, "Handler", index, connections);
		}
		if(D.l(dataModelId.get("tableLoad_model")) != 0){
			Map<String,Object> tableLoad = getDataModel(dataModelId,"tableLoad_model");
			handlerId = handlerId + 1;
			index ++;
			addNodes(nodes, handlerId, "DataLoad.TableAction", tableLoad, "Handler", index, connections);
		}
		if(D.l(dataModelId.get("noticeSend_model")) != 0){
			Map<String,Object> noticeSendModel = getDataModel(dataModelId,"noticeSend_model");
			handlerId = handlerId + 1;
			index ++;
			addNodes(nodes, handlerId, "DataLoad.NoticeSend", noticeSendModel, "Handler", index, connections);
		}
		Map<String, Object> endMap = new LinkedHashMap<>();
		endMap.put("name", ResManager.loadKDString("结束", "GuideUtil_9", "isc-iscx-platform-formplugin"));
		index ++;
		// The end node has no resource type, so it gets no details, and it keeps id 2 although it
		// is placed last.
		addNodes(nodes, 2, null, endMap, "End", index, connections);
		return nodes;
	}

	/**
	 * x is 250 times the position index and y is fixed at 180; a details block with the resource
	 * and its connector binding is attached only when a resource type is given.
	 */
	private static void addNodes(List<Map<String, Object>> nodes, int nodeID, String resourceType, Map<String, Object> model, String type, int index, Map<String, Object> connections) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("id", nodeID);
		node.put("pos_x", 250 * index);
		node.put("pos_y", 180);
		node.put("name", model.get("name"));
		node.put("type", type);  //Starter, Handler, End
		if (resourceType != null) {
			node.put("resourceType", resourceType);
			Map<String, Object> details = new LinkedHashMap<>();
			details.put("resource", model);
			details.put("name", model.get("name"));
			details.put("remark", null);
			details.put("connctor_binding", getConnectorBinding(model, connections));
			node.put("details", details);
		}
		nodes.add(node);
	}

	/**
	 * Lists the systems that the model's resource uses; entries with system number $src or $tar
	 * get the connector number from srcCnType or tarCnType, and other entries are returned
	 * unchanged.
	 */
	private static List<Map<String, Object>> getConnectorBinding(Map<String, Object> model, Map<String, Object> connections) {
		List<Map<String, Object>> list = DataFlowEditorUtil.getResourceSystems(D.l(model.get("id")));
		for (Map<String, Object> map : list) {
			if ("$src".equals(map.get("system_number"))) {
				JSONObject cnType = (JSONObject) connections.get("srcCnType");
				map.put("system_connector", cnType.getString("number"));
			} else if ("$tar".equals(map.get("system_number"))) {
				JSONObject cnType = (JSONObject) connections.get("tarCnType");
				map.put("system_connector", cnType.getString("number"));
			}
		}
		return list;
	}

	/**
	 * Nodes must be built before edges, because edges are derived from the node list.
	 */
	public static Map<String, Object> getDataFlowParams(String triggerType, Map<String, Object> dataModelId, Map<String, Object> connections) {
		Map<String, Object> details = new LinkedHashMap<>(3);
		List<Map<String, Object>> connectors = getConnectors(connections);
		details.put("connectors", connectors);
		//固定 input
		Object input = getDataFlowParamInput(triggerType, dataModelId);
		// The input is fixed by the trigger type, not by the nodes.
		details.put("input", input);
		Map<String, Object> define = new LinkedHashMap<>(3);
		List<Map<String, Object>> nodes = getNodes(triggerType, dataModelId, connections);
		define.put("nodes", nodes);
		List<Map<String, Object>> edges = getEdges(nodes);
		define.put("edges", edges);
		// count is the total of nodes and edges plus 10; for 4 nodes and 3 edges it is 17.
		define.put("count", nodes.size() + edges.size() + 10);
		details.put("define", define);

		return details;
	}

	public static long createDataFlow(Map<String, Object> details, DynamicObject catalog, String number, String name, String desc) {
		return ResourceEditorUtil.createResource("DataWeaver.DataFlow", number, name, desc, catalog, details);
	}

	/**
	 * For a business-event trigger the input is the source model itself; any other trigger takes
	 * the input stored in the data-query resource's details_tag JSON.
	 */
	private static Object getDataFlowParamInput(String triggerType, Map<String, Object> dataModelId) {
		//if不满足的话 为数据加载启动节点，则拿数据资源
		if ("EventModel.BizEvent".equals(triggerType)) {
			return getDataModel(dataModelId, "src_model");
		} else {
			//取数据查询资源的input
			DynamicObject res = BusinessDataServiceHelper.loadSingle(dataModelId.get("dataQuery_model"), "iscx_resource");
			Map<String, Object> detailsTag = (Map<String, Object>) Json.toObject(D.s(res.get("details_tag")));
			return detailsTag.get("input");
		}
	}

	/**
	 * Loads the resource whose id is stored under the given key and converts it to a map, with id
	 * rewritten as a string.
	 */
	private static Map<String, Object> getDataModel(Map<String, Object> dataModelId, String model) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataModelId.get(model), "iscx_resource");
		Map<String, Object> map = ResourceEditorUtil.toMap(obj);
		map.put("id", D.s(map.get("id")));
		return map;
	}

	/**
	 * Emits one connector per distinct number, in the connections map's iteration order; later
	 * entries with a repeated number, such as identical source and target connectors, are skipped.
	 */
	private static List<Map<String, Object>> getConnectors(Map<String, Object> connections) {
		List<Map<String, Object>> connectors = new ArrayList<>();
		List<String> tempList = new ArrayList<>();
		for (Map.Entry<String, Object> entry : connections.entrySet()) {
			JSONObject obj = (JSONObject) entry.getValue();
			String number = obj.getString("number");
			if (!tempList.contains(number)) {
				Map<String, Object> map = new LinkedHashMap<>();
				map.put("connector_remark", "-");
				map.put("connector_number", number);
				// The connector's name serves as both its type and its name.
				map.put("connector_type", obj.getString("name"));
				map.put("connector_name", obj.getString("name"));
				// Each connector gets a fresh id as a string.
				map.put("id", D.s(IDService.get().genLongId()));
				connectors.add(map);
				tempList.add(number);
			}
		}
		return connectors;
	}

	/**
	 * Persists the whole guide data as JSON under a new guide resource with status A and enabled,
	 * created by the current user.
	 */
	public static void saveDataFlowGuideInfo(Map<String, Object> data) {
		Map<String, Object> baseInfo = (Map<String, Object>) data.get("iscx_guide_baseinfo_data");
		String number = D.s(baseInfo.get("number"));
		String name = D.s(baseInfo.get("name"));
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("iscx_guide_resource");
		dynamicObject.set("id", IDService.get().genLongId());
		// When the number or name in the base info is null, the current time in milliseconds takes
		// its place.
		dynamicObject.set("number", "data_flow_guide_" + (number == null ? System.currentTimeMillis() : number));
		dynamicObject.set("name", String.format(ResManager.loadKDString("数据流向导_%s", "GuideUtil_20", "isc-iscx-platform-formplugin"), name == null ? System.currentTimeMillis() : name));
		dynamicObject.set("guidedata_tag", Json.toString(data));
		dynamicObject.set("status", "A");
		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set("type", data.get("guide_type"));
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}
}
