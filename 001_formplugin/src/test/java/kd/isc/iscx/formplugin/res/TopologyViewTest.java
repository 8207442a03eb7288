/*
 * Tests the topology view. The test builds two tables, a query that reads one and writes the
 * other, a flow with a node that points at the query, and an enabled trigger on the flow. `nodes`
 * reads the graph held by the view's custom control and keys it by node id as `direct:title`.
 * `idOf` maps a value back to its id, so events can name a node. Events fired at the editor open a
 * viewer for a node, or a further topology centred on an upstream node.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;

/** F8: the topology view of a resource shows what uses it upstream and what it uses downstream; its nodes open viewers and further topologies. */
class TopologyViewTest {

	/** The nodes the view drew, "direct:title" by node id. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> nodes(FormView view) {
		// The graph sits under `define.nodes` in the control's data, as a map from node id to
		// node.
		Map<String, Object> data = (Map<String, Object>) ((CustomControl) view.getControl("editor")).getData();
		Map<String, Object> nodes = (Map<String, Object>) ((Map<String, Object>) data.get("define")).get("nodes");
		Map<String, String> titles = new TreeMap<>();
		for (Map.Entry<String, Object> n : nodes.entrySet()) {
			Map<String, Object> node = (Map<String, Object>) n.getValue();
			String title = (String) node.get("title");
			// Only the text after the last `-` of the title is kept; a title with no `-` is kept
			// whole, since `lastIndexOf` gives -1. `TreeMap` orders the entries by key string, so
			// the printed map is stable.
			titles.put(n.getKey(), node.get("direct") + ":" + title.substring(title.lastIndexOf('-') + 1));
		}
		return titles;
	}

	private static String idOf(Map<String, String> nodes, String node) {
		for (Map.Entry<String, String> n : nodes.entrySet()) {
			if (n.getValue().equals(node)) {
				return n.getKey();
			}
		}
		// The failure message lists every node drawn, to show what was there instead.
		throw new AssertionError(node + " not in " + nodes);
	}

	/**
	 * Creates a resource with the given `details_tag` JSON and saves it.
	 */
	private static DynamicObject resource(String number, String type, DynamicObject module, String details) {
		DynamicObject r = FormFixture.resource(number, type, module);
		r.set("details_tag", details);
		SaveServiceHelper.save(new DynamicObject[] { r });
		return r;
	}

	@Test
	void theTopologyOfAQueryLeadsToItsModelsAndToTheFlowThatUsesIt() {
		DynamicObject module = OpenCopySaveResourceTest.module("f8a");
		DynamicObject in = OpenCopySaveResourceTest.table("F8_IN", module, "tenant_a", "FID");
		DynamicObject out = OpenCopySaveResourceTest.table("F8_OUT", module, "tenant_a", "FID");
		// The query's details point at `F8_IN` as input and `F8_OUT` as output.
		DynamicObject query = resource("F8_QUERY", "DataExtract.DataQuery", module,
				"{\"input\":{\"id\":" + in.getLong("id") + "},\"output\":{\"id\":" + out.getLong("id") + "}}");
		// The flow refers to the query only through the `details.resource` of one node in its
		// define.
		DynamicObject flow = resource("F8_FLOW", "DataWeaver.DataFlow", module,
				"{\"define\":{\"nodes\":[{\"details\":{\"resource\":{\"id\":" + query.getLong("id") + "}}}]}}");
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		trigger.set("number", "F8_DAILY");
		trigger.set("name", "F8_DAILY");
		// `enable` is set to `"1"`, and the trigger refers to the flow through `data_flow`.
		trigger.set("enable", "1");
		trigger.set("data_flow", flow);
		SaveServiceHelper.save(new DynamicObject[] { trigger });

		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, "DataExtract");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		((BillList) list.getControl("billlistap")).selectRows(FormFixture.numbers(list).indexOf("F8_QUERY"), true);
		// The topology operation works on the row selected in the resource list.
		list.invokeOperation("topology");
		FormView view = list.getChild("iscx_topology_view");
		Map<String, String> nodes = nodes(view);
		// The flow is upstream, both tables are downstream and the query is at the centre, under
		// ids 1 to 4.
		assertEquals("{1=up:F8_FLOW, 2=down:F8_OUT, 3=down:F8_IN, 4=center:F8_QUERY}", nodes.toString());

		CustomControl editor = view.getControl("editor");
		// `open_editor` carries a node id and a type; for a table, it opens that table's form in
		// VIEW status.
		editor.fireEvent("open_editor", "{\"id\":\"" + idOf(nodes, "down:F8_OUT") + "\",\"type\":\"DataModel.Table\"}");
		FormView viewer = view.getChild("iscx_res_data_table");
		assertEquals(OperationStatus.VIEW, viewer.getFormShowParameter().getStatus());
		assertEquals("F8_OUT", viewer.getModel().getValue("number"));

		// This operation opens the editor of the resource at the centre of the view.
		view.invokeOperation("resouce_view");
		assertEquals("F8_QUERY", view.getChild("iscx_res_dp_data_query").getModel().getValue("number"));

		// `viewSource` on the upstream flow opens a topology centred on the flow. There the
		// trigger is upstream and the query is downstream.
		editor.fireEvent("viewSource", "{\"id\":\"" + idOf(nodes, "up:F8_FLOW") + "\"}");
		FormView flowView = view.getChild("iscx_topology_view");
		Map<String, String> flowNodes = nodes(flowView);
		assertTrue(flowNodes.containsValue("up:F8_DAILY") && flowNodes.containsValue("down:F8_QUERY")
				&& flowNodes.containsValue("center:F8_FLOW"), flowNodes.toString());
		((CustomControl) flowView.getControl("editor")).fireEvent("open_editor",
				"{\"id\":\"" + idOf(flowNodes, "up:F8_DAILY") + "\",\"type\":\"iscx_data_flow_trigger\"}");
		FormView triggerBill = flowView.getChild("iscx_data_flow_trigger");
		assertEquals(trigger.getPkValue(), triggerBill.getModel().getDataEntity().getPkValue());
	}
}
