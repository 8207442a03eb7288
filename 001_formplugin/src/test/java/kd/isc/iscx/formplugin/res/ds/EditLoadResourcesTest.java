/*
 * Opens each DataLoad editor form in its own module, fills what its checks need, and asserts the
 * messages given for missing or conflicting settings before the final save. Saved results are read
 * either as the details map or as a parsed load class (DataTableLoad, XTableLoad, EntityLoad,
 * AbstractDataConsumer, NoticeSend, XWebAPI) whose getters the assertions call. The orders helper
 * builds the three-field struct model that most tests use as input.
 */
package kd.isc.iscx.formplugin.res.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataConsumer;
import kd.isc.iscx.platform.core.res.meta.ds.DataTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.EntityLoad;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.ds.XTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.XWebAPI;

/** F14: the load editors (table, xtable, entity action, script loads, MQ publish, notice, web API) save what their parser reads. */
class EditLoadResourcesTest {

	/**
	 * The struct has fields fid, fnumber and fcreator; each test passes its own number and module.
	 */
	private static DynamicObject orders(DynamicObject module, String number) {
		return EditorFixture.struct(number, module, "fid", "long", "fnumber", "string", "fcreator", "string");
	}

	@Test
	void tableActionNeedsACandidateKeyAndTakesItsFieldsFromAMapping() {
		DynamicObject module = EditorFixture.module("f14t");
		DynamicObject orders = orders(module, "f14t.orders");
		// The mapping outputs to orders and lists fnumber before fid, which fixes the order of the
		// rows filled from it.
		Map<String, Object> mapping = new HashMap<>();
		mapping.put("output", EditorFixture.ref(orders));
		mapping.put("mapping_entries", List.of(Map.of("tar_column", "fnumber"), Map.of("tar_column", "fid")));
		EditorFixture.resource("DataMapping.FieldMapping", "f14t_mapping", EditorFixture.solution("f14t"), mapping);
		FormView editor = EditorFixture.open("DataLoad", "iscx_res_ds_table_action", module);
		editor.getModel().setValue("name", "F14 table");
		// auto_fill before input is set must only show the prompt to choose a struct model first.
		editor.invokeOperation("auto_fill");
		assertTrue(editor.getMessages().contains("请先选择表结构模型。"), editor.getMessages().toString());
		editor.getModel().setValue("input", orders.getPkValue());
		editor.invokeOperation("fill_from_mapping");
		// The fill is confirmed with Yes, then f14t_mapping is picked in the list F7; its two
		// target columns become the two field rows, fnumber first.
		editor.answerConfirm(MessageBoxResult.Yes);
		EditorFixture.pickRows(editor, "bos_listf7", "f14t_mapping");
		assertEquals(2, editor.getModel().getEntryRowCount("fields"));
		assertEquals("fnumber", editor.getModel().getEntryRowEntity("fields", 0).get("field_name"));
		editor.getModel().setValue("data_action", "_SAVE");
		// The _SAVE action needs a candidate key, so the first checkandsave reports it; marking
		// row 1 (fid) makes the judge fields exactly [fid].
		editor.invokeOperation("checkandsave");
		assertTrue(editor.getMessages().contains("请设置候选键"), editor.getMessages().toString());
		editor.getModel().setValue("is_candidate_key", true, 1);
		editor.invokeOperation("checkandsave");
		DataTableLoad load = EditorFixture.parsed(editor);
		assertEquals(Arrays.asList("fid"), load.getJudgeFields());
		// output is never set here, so RESPONSE_OF_DATA_LOAD is the editor's default.
		assertEquals("RESPONSE_OF_DATA_LOAD", load.getOutput().getNumber());
	}

	@Test
	void xtableActionChecksDottedKeysAndNeedsTheLinkOfItsEntries() {
		DynamicObject module = EditorFixture.module("f14x");
		DynamicObject comb = EditorFixture.comb("f14x", module);
		FormView editor = EditorFixture.open("DataLoad", "iscx_res_ds_xtable_action", module);
		editor.getModel().setValue("name", "F14 xtable");
		editor.getModel().setValue("input", comb.getPkValue());
		for (String field : new String[] { "fid", "customer.fname", "lines.forder" }) {
			editor.invokeOperation("newentry");
			EditorFixture.pickField(editor, field);
		}
		// Rows 0 and 1 (fid and customer.fname) become candidate keys; the dotted key makes
		// checkandsave ask for confirmation, naming it.
		editor.getModel().setValue("is_candidate_key", true, 0);
		editor.getModel().setValue("is_candidate_key", true, 1);
		editor.invokeOperation("checkandsave");
		assertTrue(editor.getConfirmMessage().contains("customer.fname"), editor.getConfirmMessage());
		editor.answerConfirm(MessageBoxResult.Yes);
		// After Yes, the save stops because no entry row is linked to the main table.
		assertTrue(editor.getMessages().contains("主从表操作（F14 xtable）没有设置分录表与主表的关联字段。"), editor.getMessages().toString());
		// Marking row 2 (lines.forder) as the entry link gives the map lines to forder; the dotted
		// key still asks again, hence the second Yes.
		editor.getModel().setValue("is_entry_fk_field", true, 2);
		editor.invokeOperation("checkandsave");
		editor.answerConfirm(MessageBoxResult.Yes);
		XTableLoad load = EditorFixture.parsed(editor);
		assertEquals(Map.of("lines", "forder"), load.getEntryTableFkFields());
	}

	@Test
	void entityActionRefusesADynamicProxyUserForBatches() {
		DynamicObject module = EditorFixture.module("f14e");
		Map<String, Object> entity = EditorFixture.model("f14e_order", "fid", "long", "fnumber", "string", "fcreator", "string");
		// The model is given one save operation, so the operation combo offers save as its first
		// item.
		entity.put("data_type", "REF");
		entity.put("operations", List.of(Map.of("operation_number", "save", "operation_label", "Save")));
		DynamicObject order = EditorFixture.resource("DataModel.Entity", "f14e_order", module, entity);
		FormView editor = EditorFixture.open("DataLoad", "iscx_res_ds_entity_action", module);
		editor.getModel().setValue("name", "F14 entity");
		editor.getModel().setValue("input", order.getPkValue());
		assertEquals("save", ((ComboEdit) editor.getControl("operation")).getComboItems().get(0).getValue());
		editor.getModel().setValue("operation", "save");
		editor.invokeOperation("auto_fill");
		// Picking fcreator for proxy_user stores it as the expression #{fcreator}.
		editor.getControl("proxy_user").click();
		EditorFixture.pickField(editor, "fcreator");
		assertEquals("#{fcreator}", editor.getModel().getValue("proxy_user"));
		editor.getModel().setValue("batch_size", 10);
		// With no candidate key and batch size 10, save returns exactly these two messages in this
		// order; marking row 1 and setting the batch size to 1 clears both.
		editor.invokeOperation("save");
		assertEquals(Arrays.asList("单据需要设置候选键字段", "批量大小大于1时，不允许设置动态代理用户。"), editor.getMessages());
		editor.getModel().setValue("is_candidate_key", true, 1);
		editor.getModel().setValue("batch_size", 1);
		EntityLoad load = EditorFixture.saved(editor);
		assertEquals("f14e_order", load.getEntityNumber());
		assertEquals("save", load.getOperation());
	}

	@Test
	void scriptLoadsOfferTheirTargetVariables() {
		DynamicObject module = EditorFixture.module("f14s");
		DynamicObject orders = orders(module, "f14s.orders");
		// Both script forms are checked; the batch form offers _tars as its first target variable
		// and the record form offers tar.
		for (String form : new String[] { "iscx_res_ds_script_load", "iscx_res_ds_script_batch" }) {
			FormView editor = EditorFixture.open("DataLoad", form, module);
			editor.getModel().setValue("name", "F14 " + form);
			editor.getModel().setValue("input", orders.getPkValue());
			editor.getModel().setValue("output", FlowFixture.RESPONSE_OF_DATA_LOAD);
			editor.getControl("btn_open_script_editor").click();
			FormView script = editor.getChild("isc_script_editor");
			assertEquals("data_copy_target_script", script.getFormShowParameter().getCustomParam("env"));
			List<?> variables = (List<?>) script.getFormShowParameter().getCustomParam("context_variables");
			assertEquals(form.endsWith("batch") ? "_tars" : "tar", variables.get(0));
			// The map is copied into a HashMap because Map.of gives an immutable map.
			script.returnDataToParent(new HashMap<>(Map.of("script", "$tar.save(tar);", "remark", "saves")));
			script.close();
			// The saved consumer's input id must be the orders model's id.
			assertEquals(orders.getLong("id"), EditorFixture.<AbstractDataConsumer>saved(editor).getInput().getId());
		}
	}

	@Test
	void mqPublishAndNoticeSendSaveTheirMessages() {
		DynamicObject module = EditorFixture.module("f14n");
		DynamicObject orders = orders(module, "f14n.orders");
		FormView editor = EditorFixture.open("DataLoad", "iscx_res_ds_mq_publish", module);
		editor.getModel().setValue("name", "F14 publish");
		editor.getModel().setValue("input", orders.getPkValue());
		editor.getModel().setValue("message_charset", "UTF-8");
		// auto_fill copies the three struct fields, which the saved details must hold.
		editor.invokeOperation("auto_fill");
		Map<String, Object> details = EditorFixture.save(editor);
		assertEquals("UTF-8", details.get("message_charset"));
		assertEquals(3, ((List<?>) details.get("fields")).size());

		DynamicObject user = EditorFixture.row("bos_user", Map.of("number", "f14n_user", "name", "F14 user"));
		editor = EditorFixture.open("DataLoad", "iscx_res_ds_notice_send", module);
		editor.getModel().setValue("name", "F14 notice");
		editor.getModel().setValue("data_model", orders.getPkValue());
		editor.getModel().setValue("header", "Order #{fnumber}");
		// A notice with no receivers is refused before any user is picked.
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().contains("请填写通知接收人"), editor.getMessages().toString());
		editor.getControl("ierp_user_list").click();
		// admin and f14n_user are picked in that order; the display joins their names with a
		// comma, and the saved list keeps the same order, starting with 1 for admin.
		EditorFixture.pickRows(editor, "bos_listf7", "admin", "f14n_user");
		assertEquals("管理员, F14 user", editor.getModel().getValue("ierp_user_list"));
		NoticeSend notice = EditorFixture.saved(editor);
		assertEquals(Arrays.asList(1L, user.getLong("id")), notice.getIerpUserList());
	}

	@Test
	void webApiBindsTheParametersOfTheChosenApi() {
		DynamicObject module = EditorFixture.module("f14w");
		DynamicObject orders = orders(module, "f14w.orders");
		DynamicObject source = EditorFixture.row("isc_data_source", Map.of("number", "f14w_erp", "name", "ERP"));
		DynamicObject api = EditorFixture.row("isc_apic_webapi", Map.of("number", "f14w_api", "name", "orders api", "group", source,
				"web_url_params", List.of(Map.of("url_param_name", "code")), "web_req_header", List.of(Map.of("req_h_param_name", "token", "req_h_param_value", "secret"))));
		FormView editor = EditorFixture.open("DataLoad", "iscx_res_ds_webapi", module);
		editor.getModel().setValue("name", "F14 web api");
		editor.getModel().setValue("input", orders.getPkValue());
		editor.getModel().setValue("output", orders.getPkValue());
		// Using the same model as input and output is refused; output is then set to
		// RESPONSE_OF_DATA_LOAD.
		assertTrue(editor.getMessages().contains("输入/输出不允许是同一个数据模型"), editor.getMessages().toString());
		editor.getModel().setValue("output", FlowFixture.RESPONSE_OF_DATA_LOAD);
		((BasedataEdit) editor.getControl("web_api")).click();
		// Picking the API copies its URL parameters and request headers; the header's fixed value
		// makes header_var disabled on that row, and the response tree starts with $result.
		EditorFixture.pickRows(editor, "bos_listf7", "f14w_api");
		assertEquals("secret", editor.getModel().getEntryRowEntity("req_header", 0).get("header_fixed_value"));
		assertFalse(editor.isEnabled("header_var", 0));
		assertEquals("$result", editor.getModel().getEntryRowEntity("tree_resp_body", 0).get("tree_resp_body_name"));
		// A fixed value is set first, then binding param_var to fnumber gives $in.fnumber and
		// clears that fixed value, so a parameter keeps only one source.
		editor.getModel().setValue("param_fixed_value", "A1", 0);
		editor.getControl("param_var").click();
		EditorFixture.pickField(editor, "fnumber");
		assertEquals("$in.fnumber", editor.getModel().getEntryRowEntity("url_params", 0).get("param_var"));
		assertEquals(null, editor.getModel().getEntryRowEntity("url_params", 0).get("param_fixed_value"));
		Map<String, Object> details = EditorFixture.save(editor);
		// web_api is saved as a map whose tar_system_name comes from the data source name ERP.
		assertEquals("ERP", ((Map<?, ?>) details.get("web_api")).get("tar_system_name"));
		assertEquals(api.getLong("id"), EditorFixture.<XWebAPI>parsed(editor).getIscbWebApiId());
	}
}
