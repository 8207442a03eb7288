/*
 * Publishes a trigger, opens its published definitions from the trigger list and checks that there
 * is a single row, F25_T. Clicking that number opens the flow diagram with the caption for a
 * published definition; it is read-only, holds the flow's three nodes and carries the flow id as a
 * parameter. The definition's own form links its data_flow field to the same flow diagram.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FlowFixture;

/** F25: the published definitions of a trigger are listed from the trigger, and one is shown read-only on its diagram. */
class ViewPublishedDefinitionTest {

	@Test
	void aTriggersDefinitionIsShownReadOnlyOnItsDiagram() {
		FlowFixture.home();
		long flow = FlowFixture.pullFlow("F25");
		long trigger = FlowFixture.trigger("F25_T", flow, "src", FlowFixture.connector("f25src"), "tar", FlowFixture.connector("f25tar"));
		FlowFixture.publish(trigger);
		FormView triggers = FlowFixture.menu("iscx_run_iscx_catalog_for_trigger_v3");
		BillList triggerRows = triggers.getControl("billlistap");
		triggerRows.selectRows(FlowFixture.indexOf(triggerRows, "F25_T"), true);
		triggers.invokeOperation("view_define_list");
		FormView list = triggers.getChild("bos_list");
		// One publish gives one definition, and the definition's number is the trigger's number.
		assertEquals(List.of("F25_T"), FlowFixture.numbers(list));

		BillList rows = list.getControl("billlistap");
		rows.clickHyperLink("number", 0);
		FormView diagram = list.getChild("iscx_res_df_flow_diagram");
		assertEquals("已发布定义", diagram.getFormShowParameter().getCaption());
		Map<?, ?> data = (Map<?, ?>) ((CustomControl) diagram.getControl("editor")).getData();
		assertEquals(Boolean.TRUE, data.get("isReadOnly"));
		assertEquals(3, ((List<?>) ((Map<?, ?>) data.get("define")).get("nodes")).size());
		// The custom id parameter is read as a Number, so any boxed integral type passes the
		// comparison with the flow id.
		assertEquals(flow, ((Number) diagram.getFormShowParameter().getCustomParam("id")).longValue());
		// cancel closes the diagram, so the later modify acts on the definition list again.
		diagram.invokeOperation("cancel");
		assertEquals(true, diagram.isClosed());

		// the definition's form shows its data flow
		list.invokeOperation("modify");
		FormView define = list.getChild("iscx_data_flow_define");
		((BasedataEdit) define.getControl("data_flow")).viewDetail();
		// The id is compared through its string form, so the check does not depend on which type
		// the parameter is stored as.
		assertEquals(flow, Long.parseLong(String.valueOf(define.getChild("iscx_res_df_flow_diagram").getFormShowParameter().getCustomParam("id"))));
	}
}
