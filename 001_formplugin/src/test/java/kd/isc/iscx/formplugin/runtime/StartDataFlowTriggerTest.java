/*
 * Drives the start operation of the trigger list in two ways. The first test makes a disabled
 * trigger and an enabled trigger on the same flow. Starting the disabled one is refused, and both
 * starting and debugging the enabled one end at the licence message. The test then evaluates the
 * definition's parameters itself and runs the stream through FlowFixture to check that it succeeds
 * and copies both rows. The second test builds a business-event flow on bos_user and walks the
 * parameter form through an empty value, no match and two matches, then a single match that
 * reaches the licence message while the form stays open.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;

/**
 * F21: a trigger is started by hand from its list, or debugged; a business-event trigger first asks
 * for the record to start with. The licence refuses to create the stream, and the test runs the
 * start from just behind it.
 */
class StartDataFlowTriggerTest {

	@Test
	void aManualTriggerStartsByHandOrInTheDebugger() {
		FlowFixture.home();
		long flow = FlowFixture.pullFlow("F21");
		long src = FlowFixture.connector("f21src", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))", "INSERT INTO ITEM VALUES (1, 'one'), (2, 'two')");
		long tar = FlowFixture.connector("f21tar", "CREATE TABLE ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
		// F21_OFF is created but never published, so it is the disabled trigger; F21_ON is
		// published, which returns the definition id used later.
		FlowFixture.trigger("F21_OFF", flow, "src", src, "tar", tar);
		long define = FlowFixture.publish(FlowFixture.trigger("F21_ON", flow, "src", src, "tar", tar));
		FormView list = FlowFixture.menu("iscx_run_iscx_catalog_for_trigger_v3");
		BillList rows = list.getControl("billlistap");

		rows.selectRows(FlowFixture.indexOf(rows, "F21_OFF"), true);
		list.invokeOperation("start_data_stream");
		assertTrue(list.getMessages().contains("请先启用所选启动方案"), list.getMessages().toString());

		rows.clearSelection();
		rows.selectRows(FlowFixture.indexOf(rows, "F21_ON"), true);
		list.invokeOperation("start_data_stream");
		assertEquals("集成云许可已过期。", last(list));
		list.itemClick("node_debug");
		// The debugger form opens even though the start behind it ends at the same licence
		// message.
		assertNotNull(list.getChild("isc_script_debugger"));
		assertEquals("集成云许可已过期。", last(list));

		// from just behind the licence: the stream of the trigger's parameters copies the rows
		Map<String, Object> params = DataFlowDefine.get(define).evalParamValues();
		long stream = FlowFixture.run(define, params);
		// S is the state of a stream that succeeded; two rows in the target ITEM table confirm
		// that both source rows were copied.
		assertEquals("S", BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream").getString("state"));
		assertEquals(2L, FlowFixture.scalar("f21tar", "SELECT COUNT(*) FROM ITEM"));
	}

	@Test
	void aBusinessEventTriggerStartsWithTheOneRecordItsFiltersFind() {
		FlowFixture.home();
		// F21-2 is saved twice, so filtering on that number later finds more than one record.
		for (String user : new String[] { "F21-1", "F21-2", "F21-2" }) {
			FlowFixture.save("bos_user", user, Map.of());
		}
		// The table model maps bos_user with id as the long primary key and number and name as
		// strings.
		long users = FlowFixture.model("DataModel.Table", "bos_user", "id:long:pk", "number:string", "name:string");
		long event = FlowFixture.resource("EventModel.BizEvent", "F21_SAVED", Map.of("entity", Map.of("id", users, "number", "bos_user", "name", "user"),
				"data_model", Map.of("id", users), "event", "save", "select_fields", List.of(Map.of("field_name", "number"), Map.of("field_name", "name"))));
		// The starter node points at the event resource and binds the event's $src system to the
		// flow's self connector.
		Map<String, Object> start = Map.of("id", 1, "type", "Starter", "name", "start", "details",
				Map.of("resource", Map.of("id", event), "connctor_binding", List.of(Map.of("system_number", "$src", "system_connector", "self"))));
		long flow = FlowFixture.resource("DataWeaver.DataFlow", "F21_EVENT_FLOW", Map.of("define", Map.of("nodes",
				List.of(start, Map.of("id", 2, "type", "End", "name", "end")), "edges", List.of(Map.of("id", 3, "src_node_id", 1, "dst_node_id", 2))),
				"connectors", List.of(Map.of("connector_number", "self", "connector_type", "isc_database_link", "connector_name", "platform"))));
		// The self connector wraps a database link of type self, and it fills the flow's self slot
		// when the trigger is made.
		long self = FlowFixture.save("iscx_connector", "cn_f21self", Map.of("type", "isc_database_link", "connection",
				FlowFixture.save("isc_database_link", "f21self", Map.of("database_type", "self"))));
		FlowFixture.publish(FlowFixture.trigger("F21_BIZ", flow, "self", self));
		FormView list = FlowFixture.menu("iscx_run_iscx_catalog_for_trigger_v3");
		BillList rows = list.getControl("billlistap");
		rows.selectRows(FlowFixture.indexOf(rows, "F21_BIZ"), true);
		list.invokeOperation("start_data_stream");

		FormView param = list.getChild("iscx_trigger_event_param");
		// The parameter form offers number, the first of the event's select fields, as the filter
		// field.
		assertEquals("number", param.getModel().getValue("field"));
		param.invokeOperation("start_flow");
		// start_flow is run four times: with an empty value, then F21-9, which matches nothing,
		// then F21-2, which matches the two saved users, and finally F21-1, the only value that
		// finds exactly one record.
		assertEquals("请填写过滤条件的值", last(param));
		param.getModel().setValue("value", "F21-9");
		param.invokeOperation("start_flow");
		assertTrue(last(param).contains("没有找到记录"), last(param));
		param.getModel().setValue("value", "F21-2");
		param.invokeOperation("start_flow");
		assertTrue(last(param).contains("查到多条记录"), last(param));
		param.getModel().setValue("value", "F21-1");
		param.invokeOperation("start_flow");
		assertEquals("集成云许可已过期。", last(param));
		// The form stays open after the licence message, so the start can be tried again from it.
		assertFalse(param.isClosed());
	}

	/**
	 * Returns the newest message of the view; with no messages at all, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
