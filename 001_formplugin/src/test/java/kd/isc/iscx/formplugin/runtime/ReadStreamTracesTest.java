/*
 * Runs a flow once with an ITEM table on both sides, so both source rows go through, and then
 * opens the traces of that one stream. Each trace row is loaded to read its type, and one row
 * index is kept per type. The StreamTask trace shows the query: its data model, its source
 * connector and a total of 2. A FiberTask trace shows one record's variables and completed nodes.
 * node() finds a node in the diagram control's data by its numeric id.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;

/** F24: the traces of a stream, its query and each record's fiber, are read in their list and form and drawn on the flow's diagram. */
class ReadStreamTracesTest {

	@Test
	void theQueryAndTheFibersOfAStreamAreTraced() {
		FlowFixture.home();
		long flow = FlowFixture.pullFlow("F24");
		long src = FlowFixture.connector("f24src", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))", "INSERT INTO ITEM VALUES (1, 'one'), (2, 'two')");
		long tar = FlowFixture.connector("f24tar", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
		long stream = FlowFixture.run(FlowFixture.publish(FlowFixture.trigger("F24_T", flow, "src", src, "tar", tar)), Map.of());
		FormView streams = FlowFixture.menu("iscx_run_iscx_data_stream");
		BillList streamRows = streams.getControl("billlistap");
		streamRows.selectRows(FlowFixture.indexOf(streamRows, BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream").getString("number")), true);
		streams.invokeOperation("view_trace");
		FormView list = streams.getChild("bos_list");
		BillList rows = list.getControl("billlistap");
		Map<String, Integer> byType = new HashMap<>();
		ListSelectedRowCollection all = rows.getCurrentListAllRowCollection();
		// The map keeps the last row index seen for each type, so the FiberTask entry points at
		// whichever fiber's row came last; either fiber serves the checks below.
		for (int i = 0; i < all.size(); i++) {
			byType.put(BusinessDataServiceHelper.loadSingle(all.get(i).getPrimaryKeyValue(), "iscx_data_stream_trace").getString("type"), i);
		}
		assertTrue(byType.keySet().containsAll(List.of("StreamTask", "FiberTask")), byType.toString());

		// the query's trace: where it started, through which connector, how many records
		rows.clickRow(byType.get("StreamTask"));
		assertTrue(list.isVisible("flow_diagram"));
		list.invokeOperation("flow_diagram");
		// For the query's trace, only node 1 is checked, and it must be completed.
		assertEquals("completed", node(list.getChild("iscx_res_df_flow_diagram"), 1).get("state"));
		list.invokeOperation("modify");
		FormView query = list.getChild("iscx_data_stream_trace");
		assertEquals(FlowFixture.resourceId("F24_QUERY"), ((DynamicObject) query.getModel().getValue("data_model")).getLong("id"));
		assertEquals(src, ((DynamicObject) query.getModel().getValue("connector")).getLong("id"));
		// total is the number of records the query read, which is the two rows inserted into the
		// source ITEM table.
		assertEquals(2, query.getModel().getValue("total"));

		// a record's trace: its variables, and every node completed
		rows.clearSelection();
		rows.clickRow(byType.get("FiberTask"));
		list.invokeOperation("flow_diagram");
		FormView diagram = list.getChild("iscx_res_df_flow_diagram");
		// The target table exists in this test, so the fiber's nodes 2 and 3 are both completed.
		assertEquals("completed", node(diagram, 3).get("state"));
		assertEquals("completed", node(diagram, 2).get("state"));
		list.invokeOperation("modify");
		FormView fiber = list.getChild("iscx_data_stream_trace");
		assertEquals("ITEM", fiber.getModel().getEntryEntity("variables").get(0).getString("number"));
		// var_data_tag holds the record's data as text, so it contains the NAME column as a quoted
		// key.
		assertTrue(fiber.getModel().getEntryEntity("variables").get(0).getString("var_data_tag").contains("\"NAME\""));

		list.invokeOperation("show_data_stream");
		// show_data_stream opens a stream list with exactly one row, the stream this trace belongs
		// to.
		assertEquals(1, FlowFixture.numbers(list.getChild("bos_list")).size());
	}

	/**
	 * Ids are compared as Integer, so a node whose id is held as another numeric type never
	 * matches. When no node matches, the AssertionError includes the whole data for diagnosis.
	 */
	private static Map<?, ?> node(FormView diagram, int id) {
		Map<?, ?> data = (Map<?, ?>) ((CustomControl) diagram.getControl("editor")).getData();
		for (Object n : (List<?>) ((Map<?, ?>) data.get("define")).get("nodes")) {
			if (Integer.valueOf(id).equals(((Map<?, ?>) n).get("id"))) {
				return (Map<?, ?>) n;
			}
		}
		throw new AssertionError("no node " + id + " in " + data);
	}
}
