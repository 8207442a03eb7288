/*
 * Tests the data flow diagram editor. The server talks to the diagram through the `editor` custom
 * control: it pushes data carrying an `action`, and the test answers by firing the events the
 * client sends. The first test builds a scene and solution catalog, then opens a new diagram. It
 * lists resources, adds two connectors, saves and triggers, then closes. The second test reopens a
 * saved flow and checks the prompt to drop changes. The `data` and `listed` helpers read pushed
 * data, `addConnector` runs the connector dialog, and `newCatalog` creates catalogs through the
 * catalog editor.
 */
package kd.isc.iscx.formplugin.res.df;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F19: a data flow is drawn in the diagram editor, whose client code sends the diagram back to save it as a resource. */
class DesignDataFlowDiagramTest {

	@Test
	void aNewDiagramIsSavedWithItsStarterParametersAndConnectors() {
		FormView home = FlowFixture.home();
		long model = FlowFixture.model("DataModel.Struct", "F19_ORDER", "code:string");
		// The event model points at the struct through `data_model`.
		long event = FlowFixture.resource("EventModel.API", "F19_EVENT", Map.of("data_model", Map.of("id", model)));
		// The query takes the preset params as input and the struct as output.
		FlowFixture.resource("DataExtract.DataQuery", "F19_QUERY", Map.of("input", Map.of("id", FlowFixture.EMPTY_QUERY_PARAMS), "output", Map.of("id", model)));

		TreeMenuUtil.openResourceList(home, "DataWeaver.DataFlow");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		// the scene and its solution are made in the tree, their numbers typed in lower case
		TreeView tree = list.getControl("treeviewap");
		// The Scene node is clicked first, so the catalog made next is placed under it. The
		// solution is then made under that scene catalog.
		tree.clickNode(CatalogType.Scene.name());
		tree.clickNode(newCatalog(list, "f19_scn").getString("id"));
		DynamicObject solution = newCatalog(list, "f19_sol");
		tree.clickNode(solution.getString("id"));
		// `select_type` opens the type list, and `next` with the first row opens the diagram
		// editor in the focused solution.
		list.invokeOperation("select_type");
		FormView types = list.getChild("iscx_resource_type_select");
		((BillList) types.getControl("billlistap")).selectRows(0, true);
		types.invokeOperation("next");
		FormView editor = list.getChild("iscx_res_df_flow_diagram");
		CustomControl vue = editor.getControl("editor");
		assertEquals(Boolean.TRUE, data(vue).get("isInEditMode"));
		// The pushed `categories` are keyed by catalog ids and include the scene catalog that is
		// the solution's parent.
		assertTrue(((Map<?, ?>) data(vue).get("categories")).keySet().toString().contains(solution.getString("parent_id")), data(vue).toString());
		// The new diagram's catalog is given as the path of scene id and solution id.
		assertEquals(List.of(solution.getString("parent_id"), solution.getString("id")), ((Map<?, ?>) data(vue).get("properties")).get("catalog"));

		vue.fireEvent("queryResources", "{\"type\":\"EventModel.API\"}");
		// After each `queryResources` event, the server pushes a `resources` list. The event comes
		// back marked valid, while the query is listed with `isValid` false.
		assertTrue(listed(vue, "F19_EVENT").get("isValid").equals(true));
		vue.fireEvent("queryResources", "{\"type\":\"DataExtract.DataQuery\"}");
		assertEquals(false, listed(vue, "F19_QUERY").get("isValid"));

		vue.fireEvent("addConnector", "{}");
		FormView connTypes = editor.getChild("iscx_conn_type_selector");
		connTypes.invokeOperation("btnok");
		// Pressing `btnok` with no type selected only shows a prompt to choose a connection type.
		assertTrue(connTypes.getMessages().contains("请选择一种连接类型。"), connTypes.getMessages().toString());
		// Each connector chosen is pushed with the action `afterAddConnector`. Both connectors are
		// sent back later in `systemList`.
		Map<?, ?> source = addConnector(editor, "H2");
		assertEquals("afterAddConnector", data(vue).get("action"));
		assertEquals("H2", source.get("connector_number"));
		Map<?, ?> target = addConnector(editor, "SELF");

		editor.invokeOperation("create_trigger");
		// Before a save, `create_trigger` only prompts to save the diagram first.
		assertTrue(editor.getMessages().contains("请先保存流程图。"), editor.getMessages().toString());

		// The operation only asks the client for the diagram by pushing `saveDiagram`. The
		// client's `saveDiagram` event, carrying properties and define, does the save.
		editor.invokeOperation("saveDiagram");
		assertEquals("saveDiagram", data(vue).get("action"));
		// A start node bound to the event, an end node and one edge between them. The event id is
		// sent as a string, and the key `connctor_binding` is used as spelled.
		String define = "{\"nodes\":[{\"id\":1,\"type\":\"Starter\",\"name\":\"start\",\"resourceType\":\"EventModel.API\",\"details\":{\"resource\":{\"id\":\""
				+ event + "\"},\"connctor_binding\":[]}},{\"id\":2,\"type\":\"End\",\"name\":\"end\"}],\"edges\":[{\"id\":3,\"src_node_id\":1,\"dst_node_id\":2}]}";
		// The catalog is sent as `Scene` followed by the solution's primary key. The two pushed
		// connectors go back as JSON in the order they were added.
		vue.fireEvent("saveDiagram", "{\"properties\":{\"number\":\"F19_FLOW\",\"name\":\"F19 flow\",\"catalog\":[\"Scene\",\"" + solution.getPkValue()
				+ "\"],\"systemList\":[" + Json.toString(source) + "," + Json.toString(target) + "]},\"define\":" + define + "}");
		assertTrue(editor.getMessages().contains("保存成功"), editor.getMessages().toString());
		// The new resource's id is kept in the page cache under `df_res_id`. The resource is
		// stored under the solution catalog.
		long id = Long.parseLong(editor.getPageCache().get("df_res_id"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals(solution.getPkValue(), saved.get("catalog_id"));
		Map<String, Object> details = ResourceUtil.getDetailsByResId(id);
		// The saved `input` is the struct the starter event's model points at, not the event
		// itself.
		assertEquals(model, Long.parseLong(String.valueOf(((Map<?, ?>) details.get("input")).get("id"))));
		List<?> connectors = (List<?>) details.get("connectors");
		// The connectors are stored in `systemList` order.
		assertEquals(List.of("H2", "SELF"), List.of(((Map<?, ?>) connectors.get(0)).get("connector_number"), ((Map<?, ?>) connectors.get(1)).get("connector_number")));
		assertEquals(2, ((List<?>) ((Map<?, ?>) details.get("define")).get("nodes")).size());

		editor.invokeOperation("create_trigger");
		// Once saved, `create_trigger` opens a trigger bill whose `data_flow_id` is the new flow.
		assertEquals(id, editor.getChild("iscx_data_flow_trigger").getModel().getDataEntity().getLong("data_flow_id"));

		// closing with the diagram as saved returns the new flow to the list
		editor.invokeOperation("cancel");
		// `cancel` first asks the client for its current diagram. Sending back the define as saved
		// closes the editor without a prompt and returns the id.
		assertEquals("before_closed", data(vue).get("action"));
		vue.fireEvent("before_closed", define);
		assertTrue(editor.isClosed());
		assertEquals(Map.of("id", id), editor.getReturnData());
		assertTrue(FlowFixture.numbers(list).contains("F19_FLOW"));
	}

	@Test
	void closingAChangedDiagramAsksToDropTheChanges() {
		FormView home = FlowFixture.home();
		// The saved flow has no nodes and no edges, so any node sent at close counts as a change.
		long flow = FlowFixture.resource("DataWeaver.DataFlow", "F19_KEPT", Map.of("define", Map.of("nodes", List.of(), "edges", List.of())));
		TreeMenuUtil.openResourceList(home, "DataWeaver.DataFlow");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		BillList rows = list.getControl("billlistap");
		// Clicking the number link opens the diagram editor with the flow's id as the `id`
		// parameter.
		rows.clickHyperLink("number", FlowFixture.indexOf(rows, "F19_KEPT"));
		FormView editor = list.getChild("iscx_res_df_flow_diagram");
		assertEquals(flow, Long.parseLong(String.valueOf(editor.getFormShowParameter().getCustomParam("id"))));
		CustomControl vue = editor.getControl("editor");
		editor.invokeOperation("cancel");
		// The diagram sent back has one node more than the saved one, so closing asks whether to
		// drop the changes.
		vue.fireEvent("before_closed", "{\"nodes\":[{\"id\":1}],\"edges\":[]}");
		assertEquals("数据流的流程图已更改，是否放弃保存？", editor.getConfirmMessage());
		// Answering No keeps the editor open. `cancel` must be invoked again to ask a second time.
		editor.answerConfirm(MessageBoxResult.No);
		assertFalse(editor.isClosed());
		editor.invokeOperation("cancel");
		vue.fireEvent("before_closed", "{\"nodes\":[{\"id\":1}],\"edges\":[]}");
		editor.answerConfirm(MessageBoxResult.Yes);
		assertTrue(editor.isClosed());
	}

	/** The user makes a catalog under the focused node in the catalog editor, typing its number. */
	private static DynamicObject newCatalog(FormView list, String number) {
		// `btnnew` opens the catalog editor under the focused node. Its return data is the new
		// catalog's primary key, which is loaded back.
		list.invokeOperation("btnnew");
		FormView editor = list.getChild("iscx_catalog_gen_editor");
		editor.getModel().setValue("number", number);
		editor.getModel().setValue("name", number);
		editor.invokeOperation("save");
		return BusinessDataServiceHelper.loadSingle(editor.getReturnData(), "iscx_catalog");
	}

	/** The user picks a connection type of the number in the diagram's "add connector" dialog; gives the connector the diagram gets. */
	private static Map<?, ?> addConnector(FormView editor, String number) {
		((CustomControl) editor.getControl("editor")).fireEvent("addConnector", "{}");
		FormView connTypes = editor.getChild("iscx_conn_type_selector");
		BillList rows = connTypes.getControl("billlistap");
		// The row is found by the connection type's number, so the order of the list does not
		// matter.
		rows.selectRows(FlowFixture.indexOf(rows, number), true);
		connTypes.invokeOperation("btnok");
		// Returns the connector the server pushed to the diagram after the choice.
		return (Map<?, ?>) data(editor.getControl("editor")).get("connector");
	}

	private static Map<?, ?> data(CustomControl vue) {
		return (Map<?, ?>) vue.getData();
	}

	private static Map<?, ?> listed(CustomControl vue, String number) {
		// Searches the `resources` list pushed after the last `queryResources` event. If the
		// number is not found, the test fails and shows all the pushed data.
		for (Object r : (List<?>) data(vue).get("resources")) {
			if (number.equals(((Map<?, ?>) r).get("number"))) {
				return (Map<?, ?>) r;
			}
		}
		throw new AssertionError(number + " not listed: " + data(vue));
	}
}
