/*
 * Publishes small data flows from an API event over a two-field row model and checks the scripts
 * they carry. The define helper saves an enabled trigger and a definition whose diagram runs in a
 * line from the event node through the given nodes. Retry intervals and start parameters are read
 * back through DataFlowDefine.get. The filter node is run through DataFlowHelper.execute on a
 * stream record saved by hand. The class setup saves the model and event that every definition
 * refers to.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.StoreFixture;

/** The scripts of a published data flow: retry intervals, "<% %>" start parameters (C2, C7) and a filter node (C11). */
class DataFlowScriptTest {
	/**
	 * Id of the DF_ROW model with the string code and int qty fields, used as the filter node's
	 * data model.
	 */
	private static long modelId;
	/**
	 * Id of the DF_EVENT API event, which is node 1 of every diagram and the event in the
	 * definition JSON.
	 */
	private static long eventId;

	@BeforeAll
	static void apiEventOnARowModel() {
		StoreFixture.login();
		Map<String, Object> model = new LinkedHashMap<>();
		model.put("field", "DF_ROW");
		model.put("data_type", "STRUCT");
		model.put("fields", List.of(Map.of("field", "code", "label", "code", "data_type", "string"),
				Map.of("field", "qty", "label", "qty", "data_type", "int")));
		modelId = save("iscx_resource", "DF_ROW", Map.of("type", "DataModel.Struct", "details_tag", model));
		eventId = save("iscx_resource", "DF_EVENT", Map.of("type", "EventModel.API", "details_tag", Map.of("data_model", Map.of("id", modelId))));
	}

	@Test
	void retryIntervalsAndScriptParams() {
		// Only an end node follows the event; retry_interval is "1,5,0", qty's value is a whole
		// "<% %>" script, and code only opens one.
		DataFlowDefine def = DataFlowDefine.get(define("DF_PARAMS", Map.of("qty", "<%[1, 2].length + 1%>", "code", "A<%"), "1,5,0", node("2", "end", null)));
		assertEquals(1, def.getRetryInterval(0));
		assertEquals(5, def.getRetryInterval(1));
		// The configured entries give 1 and 5; the third entry is 0, yet index 2 gives 7 and index
		// 3 gives 21.
		assertEquals(7, def.getRetryInterval(2));
		assertEquals(21, def.getRetryInterval(3));
		Map<String, Object> params = def.evalParamValues();
		// "<%[1, 2].length + 1%>" runs as a script, so 2 + 1 gives 3.
		assertEquals(3, params.get("qty"));
		// "A<%" has no closing tag, so it stays a literal string.
		assertEquals("A<%", params.get("code"));
	}

	@Test
	void aFilterThatGivesFalseDropsTheRecord() {
		// The filter keeps a record when $data.qty > 0 is true and drops it otherwise.
		long filterId = save("iscx_resource", "DF_FILTER", Map.of("type", "DataWeaver.DataFilter",
				"details_tag", Map.of("data_model", Map.of("id", modelId), "script_tag", "$data.qty > 0")));
		// No start parameters and no retry intervals; the event feeds the filter, which feeds the
		// end.
		long defineId = define("DF_FLT", Map.of(), null, node("2", "filter", filterId), node("3", "end", null));
		// The licence refuses to create streams, so the test starts from the stream record.
		Map<String, Object> stream = new LinkedHashMap<>();
		stream.put("data_flow_trigger", BusinessDataServiceHelper.loadSingle(defineId, "iscx_data_flow_define").get("data_flow_trigger_id"));
		stream.put("data_flow_def", defineId);
		stream.put("event_type", "EventModel.API");
		stream.put("state", "C");
		stream.put("execute_count", 0);
		stream.put("creator", 1L);
		// Two records: qty 2 passes the filter and qty 0 does not.
		stream.put("params_tag", Json.toString(List.of(Map.of("code", "A", "qty", 2), Map.of("code", "B", "qty", 0))));
		long streamId = save("iscx_data_stream", "DF_S", stream);

		// Runs the stream in the calling thread and returns its state.
		Map<String, Object> state = DataFlowHelper.execute(BusinessDataServiceHelper.loadSingle(streamId, "iscx_data_stream"));
		assertEquals("S", state.get("state"));
		// One record completed and one was dropped, counted under the key "ommitted_count" as the
		// state spells it.
		assertEquals(1, state.get("completed_count"));
		assertEquals(1, state.get("ommitted_count"));
	}

	/**
	 * A node without a resource gets type End and empty details; otherwise its details point at
	 * the resource.
	 */
	private static Map<String, Object> node(String id, String name, Long resourceId) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("id", id);
		node.put("name", name);
		node.put("details", resourceId == null ? Map.of() : Map.of("resource", Map.of("id", resourceId)));
		if (resourceId == null) {
			node.put("type", "End");
		}
		return node;
	}

	/** A definition whose diagram runs from the API event through the nodes in a line. */
	@SafeVarargs
	private static long define(String number, Map<String, String> params, String retry, Map<String, Object>... nodes) {
		// Node 1 is always the start node on the API event.
		List<Object> all = new ArrayList<>(List.of(Map.of("id", "1", "name", "start", "details", Map.of("resource", Map.of("id", eventId)))));
		List<Object> edges = new ArrayList<>();
		for (Map<String, Object> n : nodes) {
			// Links each new node from the one added before it, so the diagram is a single line.
			edges.add(Map.of("src_node_id", ((Map<?, ?>) all.get(all.size() - 1)).get("id"), "dst_node_id", n.get("id")));
			all.add(n);
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("event", eventId);
		json.put("connectors", Map.of());
		json.put("params", params);
		json.put("diagram", Map.of("define", Map.of("nodes", all, "edges", edges)));
		Map<String, Object> define = new LinkedHashMap<>();
		// Each definition gets its own enabled trigger with the same number.
		define.put("data_flow_trigger", save("iscx_data_flow_trigger", number, Map.of("enable", "1")));
		define.put("log_level", "ALL");
		// A null retry string is stored as given.
		define.put("retry_interval", retry);
		define.put("define_json_tag", Json.toString(json));
		return save("iscx_data_flow_define", number, define);
	}

	/**
	 * Sets number and name to the given number before the values, so values can override them;
	 * resources also get catalog and scope 1, and the new primary key is returned.
	 */
	private static long save(String entity, String number, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", number);
		o.set("name", number);
		values.forEach(o::set);
		if ("iscx_resource".equals(entity)) {
			o.set("catalog", 1L);
			o.set("scope", 1L);
		}
		return (Long) SaveServiceHelper.save(new DynamicObject[] { o })[0];
	}
}
