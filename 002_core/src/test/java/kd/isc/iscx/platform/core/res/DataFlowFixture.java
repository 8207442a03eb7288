package kd.isc.iscx.platform.core.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

/**
 * What the data-flow tests share: rows saved as the editors save them, a published definition
 * running in a line from its start node, and a stream run from its record, as the licence lets no
 * stream be created.
 */
public final class DataFlowFixture {
	private DataFlowFixture() {
	}

	public static long save(String entity, String number, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", number);
		o.set("name", number);
		values.forEach(o::set);
		return (Long) SaveServiceHelper.save(new DynamicObject[] { o })[0];
	}

	/** A node of the resource, its systems bound to connector aliases (system, alias, ...); an End node without one. */
	public static Map<String, Object> node(String id, Long resourceId, String... bindings) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("id", id);
		node.put("name", "n" + id);
		Map<String, Object> details = new LinkedHashMap<>();
		if (resourceId == null) {
			// Only the End node gets a type; a node with a resource carries none.
			node.put("type", "End");
		} else {
			details.put("resource", Map.of("id", resourceId));
		}
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < bindings.length; i += 2) {
			// Bindings alternate system and alias, so an odd count throws on the last one.
			list.add(Map.of("system_number", bindings[i], "system_connector", bindings[i + 1]));
		}
		details.put("connctor_binding", list);
		node.put("details", details);
		return node;
	}

	/** Connectors are alias, connector id, ...; the definition row takes the values given. */
	@SafeVarargs
	public static long define(String number, long eventId, Object[] connectors, Map<String, Object> values, Map<String, Object>... nodes) {
		List<String> edges = new ArrayList<>();
		// Nodes "a", "b", "c" give the edges "a-b" and "b-c", a single line from the first node.
		for (int i = 1; i < nodes.length; i++) {
			edges.add(nodes[i - 1].get("id") + "-" + nodes[i].get("id"));
		}
		return define(number, eventId, connectors, values, edges, nodes);
	}

	/** As above, the nodes joined by the edges given as "from-to". */
	@SafeVarargs
	public static long define(String number, long eventId, Object[] connectors, Map<String, Object> values, List<String> edgeIds, Map<String, Object>... nodes) {
		List<Object> edges = new ArrayList<>();
		for (String edge : edgeIds) {
			// Split on "-", so node ids must not contain a hyphen.
			String[] ends = edge.split("-");
			edges.add(Map.of("src_node_id", ends[0], "dst_node_id", ends[1]));
		}
		Map<String, Object> aliases = new LinkedHashMap<>();
		for (int i = 0; i < connectors.length; i += 2) {
			// Connectors alternate alias and connector id, as in "src", 1L, "tar", 2L.
			aliases.put((String) connectors[i], Map.of("id", connectors[i + 1]));
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("event", eventId);
		json.put("connectors", aliases);
		json.put("params", Map.of());
		json.put("diagram", Map.of("define", Map.of("nodes", List.of(nodes), "edges", edges)));
		// The values given go in first, so the trigger, log_level, retry_interval and
		// define_json_tag always override the same keys in them.
		Map<String, Object> define = new LinkedHashMap<>(values);
		// Each definition gets an enabled trigger of its own, with the same number.
		define.put("data_flow_trigger", save("iscx_data_flow_trigger", number, Map.of("enable", "1", "event_model", eventId)));
		define.put("log_level", "ALL");
		define.put("retry_interval", "1");
		define.put("define_json_tag", Json.toString(json));
		return save("iscx_data_flow_define", number, define);
	}

	/** Runs in this thread a stream of the records, saved as the engine saves it; gives its state. */
	public static Map<String, Object> run(long defineId, String eventType, List<Map<String, Object>> records) {
		return DataFlowHelper.execute(StreamFixture.load(StreamFixture.stream(defineId, eventType, records)));
	}
}
