/*
 * Tests the trigger bill against a flow, and two connectors that are created once in @BeforeAll
 * and shared by both tests through static fields. The first test picks the flow on a new trigger
 * and checks that the connector entries, the parameter entries and the event type come from the
 * flow. It then saves the trigger and enables it. Enabling is refused and the trigger stays
 * disabled, yet a version-1 definition bound to the chosen connectors is stored. The second test
 * shows that modifying an enabled trigger asks for confirmation and disables it only on Yes, and
 * it checks which notices the two pickers offer.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

/** F20: a trigger takes its flow's connectors, event model and parameters; enabling publishes its definition; an enabled trigger is disabled before it changes. */
class MaintainDataFlowTriggerTest {
	private static long flow;
	private static long src;
	private static long tar;

	@BeforeAll
	static void flow() {
		FlowFixture.home();
		flow = FlowFixture.pullFlow("F20");
		src = FlowFixture.connector("f20src");
		tar = FlowFixture.connector("f20tar");
	}

	@Test
	void aNewTriggerOfAFlowIsSavedAndItsEnablingPublishesItsDefinition() {
		FormView list = FlowFixture.menu("iscx_run_iscx_catalog_for_trigger_v3");
		list.invokeOperation("new");
		FormView bill = list.getChild("iscx_data_flow_trigger");
		bill.getModel().setValue("data_flow", flow);
		// Choosing the flow fills the connectors entry in the flow's order, so row 0 is src, named
		// source, and row 1 is tar, named target.
		assertEquals(List.of("src", "tar"), column(bill, "connectors", "connector_number"));
		assertEquals(List.of("source", "target"), column(bill, "connectors", "connector_name"));
		assertEquals(List.of("code"), column(bill, "params", "param_number"));
		assertEquals("EventModel.Manual", bill.getModel().getValue("event_type"));
		bill.getModel().setValue("name", "F20 trigger");
		// The number is derived from the name with Hash.mur24, so changing the name changes the
		// number.
		assertEquals(Hash.mur24("F20 trigger"), bill.getModel().getValue("number"));
		// The row indexes follow the entry filled above: row 0 is the src slot and row 1 is the
		// tar slot.
		bill.getModel().setValue("connector_ref", src, 0);
		bill.getModel().setValue("connector_ref", tar, 1);
		bill.getModel().setValue("log_level", "ERROR");
		bill.invokeOperation("save");
		long id = bill.getModel().getDataEntity().getLong("id");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
		assertEquals(flow, saved.getLong("data_flow_id"));
		// The event model is never set on the form; it is taken from the flow and must equal the
		// F20_EVENT resource.
		assertEquals(FlowFixture.resourceId("F20_EVENT"), saved.getLong("event_model_id"));

		bill.invokeOperation("enable");
		// The enable operation ends in the message and isEnabled stays false, but the definition
		// loaded next has already been written.
		assertTrue(bill.getMessages().contains("集成云许可已过期。"), bill.getMessages().toString());
		assertFalse(DataFlowTrigger.get(id).isEnabled());
		// The definition found through queryMaxDataFlowId has version 1, and each connector number
		// in it resolves to the connector id chosen on the bill.
		DynamicObject define = BusinessDataServiceHelper.loadSingle(DataFlowTrigger.queryMaxDataFlowId(id), "iscx_data_flow_define");
		assertEquals(1, define.getInt("version"));
		assertEquals(src, DataFlowDefine.get(define.getLong("id")).getConnector("src").getId());
		assertEquals(tar, DataFlowDefine.get(define.getLong("id")).getConnector("tar").getId());
	}

	@Test
	void anEnabledTriggerIsDisabledBeforeItCanBeChanged() {
		long trigger = FlowFixture.trigger("F20_ON", flow, "src", src, "tar", tar);
		FlowFixture.publish(trigger);
		FormView list = FlowFixture.menu("iscx_run_iscx_catalog_for_trigger_v3");
		BillList rows = list.getControl("billlistap");
		rows.clickHyperLink("number", FlowFixture.indexOf(rows, "F20_ON"));
		FormView bill = list.getChild("iscx_data_flow_trigger");
		// A bill opened from the number hyperlink starts in VIEW status, so changing it has to go
		// through modify.
		assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());

		bill.invokeOperation("modify");
		assertEquals("启动方案禁用后才能修改，是否禁用？", bill.getConfirmMessage());
		// Answering No leaves the trigger enabled. The second modify, answered Yes, switches the
		// bill to EDIT and stores enable as "0".
		bill.answerConfirm(MessageBoxResult.No);
		assertTrue(DataFlowTrigger.get(trigger).isEnabled());
		bill.invokeOperation("modify");
		bill.answerConfirm(MessageBoxResult.Yes);
		assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
		assertEquals("0", BusinessDataServiceHelper.loadSingle(trigger, "iscx_data_flow_trigger").getString("enable"));

		// the notices offered are the notice-send resources whose data model is the event's parameters
		long params = FlowFixture.resourceId("F20_PARAMS");
		FlowFixture.resource("DataLoad.NoticeSend", "F20_NOTICE", Map.of("data_model", Map.of("id", params)));
		FlowFixture.resource("DataLoad.NoticeSend", "F20_OTHER", Map.of("data_model", Map.of("id", FlowFixture.RESPONSE_OF_DATA_LOAD)));
		// Both pickers apply the same filter: only F20_NOTICE, whose data model is F20_PARAMS, is
		// listed, and F20_OTHER with the response model is left out.
		for (String picker : new String[] { "failed_notice", "success_notice" }) {
			((BasedataEdit) bill.getControl(picker)).click();
			assertEquals(List.of("F20_NOTICE"), FlowFixture.numbers(bill.getChild("bos_listf7")));
		}
	}

	/**
	 * Collects one field from each row of an entry in row order, so the result can be compared
	 * with a List; an empty entry gives an empty list.
	 */
	private static List<Object> column(FormView view, String entry, String field) {
		List<Object> values = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
			values.add(row.get(field));
		}
		return values;
	}
}
