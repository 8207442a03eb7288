/*
 * Drives the event model editors through EditorFixture. Each test creates a module and a struct
 * model, and sometimes a query or entity. It then opens the editor for one event kind and fills
 * it, either directly or through child forms: a selector, the cron form, the catalog picker or the
 * script editor. Finally it saves and checks both the returned details map and the event object
 * that EditorFixture.parsed or saved yields. Each test uses its own module number prefix, and each
 * child form returns its data and is closed before the parent's value is read or saved.
 */
package kd.isc.iscx.formplugin.res.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.meta.event.MQueueEvent;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;

/** F11: the event model editors (manual, timer, poll, business event, MQ, API) save the details their parser reads. */
class EditEventModelsTest {

	/**
	 * Creates a struct model numbered as given under the module, with columns passed as name and
	 * type pairs: fid as long and fnumber as string.
	 */
	private static DynamicObject model(DynamicObject module, String number) {
		return EditorFixture.struct(number, module, "fid", "long", "fnumber", "string");
	}

	@Test
	void manualEventTakesItsDataProviderFromTheSelector() {
		DynamicObject module = EditorFixture.module("f11m");
		DynamicObject orders = model(module, "f11m.orders");
		EditorFixture.query("f11m_q", module, orders, "fid");
		FormView editor = EditorFixture.open("EventModel", "iscx_res_event_manual", module);
		editor.getModel().setValue("name", "F11 manual");
		// The query is picked through the data_provider selector rather than set by key, so the
		// selector's handling is what fills the field.
		EditorFixture.pick(editor, "data_provider", "f11m_q");
		Map<String, Object> details = EditorFixture.save(editor);
		// The saved data_provider is a nested map whose number must equal the picked query's
		// number.
		assertEquals("f11m_q", ((Map<?, ?>) details.get("data_provider")).get("number"));
		ManualEvent event = EditorFixture.parsed(editor);
		// The parsed manual event's output is the model the query reads, not the query itself, so
		// the expected id is that of orders.
		assertEquals(orders.getLong("id"), event.getOutput().getId());
	}

	/** Timer and poll events take their schedule from the cron form; the poll editor also takes its catalog from the catalog picker. */
	@Test
	void timerAndPollTakeTheirScheduleFromTheCronForm() {
		DynamicObject module = EditorFixture.module("f11t");
		// One query serves both passes of the loop and is set by its primary key, not through the
		// selector.
		DynamicObject query = EditorFixture.query("f11t_q", module, model(module, "f11t.orders"), "fid");
		// The timer and poll editors run the same steps. Only the poll pass picks a catalog, and
		// only the timer pass checks the parsed schedule.
		for (String form : new String[] { "iscx_res_event_timer", "iscx_res_event_poll" }) {
			FormView editor = EditorFixture.open("EventModel", form, module);
			editor.getModel().setValue("name", "F11 " + form);
			editor.getModel().setValue("data_provider", query.getPkValue());
			editor.getModel().setValue("schedule", "0 0 1 * * ?");
			// Clicking the schedule field opens the cron form, which receives the current
			// expression 0 0 1 * * ? as its cron_expr parameter.
			editor.getControl("schedule").click();
			FormView cron = editor.getChild("isc_cron_expression");
			assertEquals("0 0 1 * * ?", cron.getFormShowParameter().getCustomParam("cron_expr"));
			// The cron form returns a different expression, 0 30 2 * * ?, so the check after
			// closing shows the editor took the returned value rather than keeping its own.
			cron.returnDataToParent(Collections.singletonMap("cron_expr", "0 30 2 * * ?"));
			cron.close();
			assertEquals("0 30 2 * * ?", editor.getModel().getValue("schedule"));
			if (form.endsWith("poll")) {
				// A second module, f11p, is created on the poll pass only, giving a catalog other
				// than the editor's own module.
				DynamicObject other = EditorFixture.module("f11p");
				((BasedataEdit) editor.getControl("catalog")).click();
				FormView picker = editor.getChild("iscx_catalog_tree_select");
				((TreeView) picker.getControl("treeviewap")).clickNode(other.getString("id"));
				((EntryGrid) picker.getControl("entryentity")).selectRows(0);
				// Saving the picker after clicking the node and selecting the first row must close
				// it. If it stays open, its messages become the assertion message.
				picker.invokeOperation("save");
				assertTrue(picker.isClosed(), picker.getMessages().toString());
				// The catalog field then holds the clicked module, compared by primary key.
				assertEquals(other.getPkValue(), ((DynamicObject) editor.getModel().getValue("catalog")).getPkValue());
			}
			Map<String, Object> details = EditorFixture.save(editor);
			assertEquals("0 30 2 * * ?", details.get("schedule"));
			// Only TimerEvent is parsed here; the poll pass checks the saved schedule alone.
			if (form.endsWith("timer")) {
				assertEquals("0 30 2 * * ?", EditorFixture.<TimerEvent>parsed(editor).getSchedule());
			}
		}
	}

	@Test
	void bizEventOffersTheEventsOfItsEntityAndFillsItsFields() {
		DynamicObject module = EditorFixture.module("f11b");
		// The entity is typed REF and given one event, audit, so the editor has an event to offer
		// once this entity is chosen.
		Map<String, Object> entity = EditorFixture.model("f11b_order", "id", "long", "billno", "string");
		entity.put("data_type", "REF");
		entity.put("events", Collections.singletonList(Map.of("event_number", "audit", "event_label", "Audit")));
		DynamicObject order = EditorFixture.resource("DataModel.Entity", "f11b_order", module, entity);
		FormView editor = EditorFixture.open("EventModel", "iscx_res_event_biz_op", module);
		editor.getModel().setValue("name", "F11 audited orders");
		// Running auto_fill before an entity is chosen must only produce the message asking to
		// select the bill entity model first.
		editor.invokeOperation("auto_fill");
		assertTrue(editor.getMessages().contains("请先选择单据实体模型。"), editor.getMessages().toString());
		editor.getModel().setValue("entity", order.getPkValue());
		// Choosing the entity fills the event combo, whose first item is audit from the entity's
		// events list.
		assertEquals("audit", ((ComboEdit) editor.getControl("event")).getComboItems().get(0).getValue());
		editor.getModel().setValue("event", "audit");
		editor.invokeOperation("auto_fill");
		// With both entity and event set, auto_fill adds one select_fields row per entity field:
		// id and billno give 2.
		assertEquals(2, editor.getModel().getEntryRowCount("select_fields"));
		Map<String, Object> details = EditorFixture.save(editor);
		// The chosen entity is saved under data_model, not under entity.
		assertEquals(order.getPkValue(), ((Map<?, ?>) details.get("data_model")).get("id"));
		BizEvent event = EditorFixture.parsed(editor);
		assertEquals("f11b_order", event.getEntityNumber());
		assertEquals("audit", event.getEvents()[0]);
		// Rows follow the entity's field order, so billno is the second select field.
		assertEquals("billno", event.getSelectFields().get(1).get("field_name"));
	}

	@Test
	void mqEventTakesItsScriptFromTheScriptEditorAndApiEventIsPublic() {
		DynamicObject module = EditorFixture.module("f11q");
		DynamicObject orders = model(module, "f11q.orders");
		FormView editor = EditorFixture.open("EventModel", "iscx_res_event_mq_consume", module);
		editor.getModel().setValue("number", "F11_MQ");
		editor.getModel().setValue("name", "F11 mq");
		editor.getModel().setValue("data_model", orders.getPkValue());
		// The script editor opens with the MQ editor's default script and the env
		// mq_format_script, before any script has been returned.
		editor.getControl("btn_open_script_editor").click();
		FormView script = editor.getChild("isc_script_editor");
		assertEquals("return String.ParseJson($data);", script.getFormShowParameter().getCustomParam("script"));
		assertEquals("mq_format_script", script.getFormShowParameter().getCustomParam("env"));
		// The returned script wraps the parsed message in a list, so it differs from the default
		// one shown above.
		Map<String, Object> edited = new HashMap<>();
		edited.put("script", "return [String.ParseJson($data)];");
		edited.put("remark", "one record a message");
		script.returnDataToParent(edited);
		script.close();
		MQueueEvent mq = EditorFixture.saved(editor);
		Map<String, Object> message = new HashMap<>(Map.of("$data", "{\"fnumber\":\"A1\"}"));
		// Evaluating with $data set to one JSON object gives a one-element list whose map has
		// fnumber A1, which only the returned script produces.
		assertEquals("A1", ((Map<?, ?>) ((List<?>) mq.getScript().eval(message)).get(0)).get("fnumber"));
		assertEquals(orders.getLong("id"), mq.getDataModel().getId());

		// The same variable is reused for the API editor, opened under the same module with the
		// same data model.
		editor = EditorFixture.open("EventModel", "iscx_res_event_api_raiser", module);
		editor.getModel().setValue("name", "F11 api");
		editor.getModel().setValue("data_model", orders.getPkValue());
		editor.getModel().setValue("is_public", true);
		ApiEvent api = EditorFixture.saved(editor);
		assertTrue(api.isPublic());
		// is_array is never set here, and the saved event reports false.
		assertFalse(api.isArray());
	}
}
