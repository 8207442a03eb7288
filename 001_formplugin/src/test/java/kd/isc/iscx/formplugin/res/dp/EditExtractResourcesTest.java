/*
 * These tests drive each extract resource editor the way a user would. Each one opens the editor
 * form on a fresh module, sets model values, clicks controls and picks fields through
 * EditorFixture. It then saves, gets the parsed resource object back, and compares it with the raw
 * details stored under the same id. The entries and refer tests also reopen the saved resource
 * from the list view that owns the editor, to show that the form reloads what was saved. Script
 * editing goes through the script helper, which plays both sides of the child script editor.
 */
package kd.isc.iscx.formplugin.res.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dp.DataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.DataReader;
import kd.isc.iscx.platform.core.res.meta.dp.EntriesReader;
import kd.isc.iscx.platform.core.res.meta.dp.ReferReader;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptQuery;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptReader;

/** F13: the extract editors (data query, data read, script query and read, entries and refer read) save what their parser reads. */
class EditExtractResourcesTest {

	/**
	 * Builds a struct resource with three fields, given as name/type pairs: fid long, fnumber
	 * string and fdate datetime. The tests pick and script against exactly these names.
	 */
	private static DynamicObject orders(DynamicObject module, String number) {
		return EditorFixture.struct(number, module, "fid", "long", "fnumber", "string", "fdate", "datetime");
	}

	/** What the user answers in the script editor the button opened; the tips it was given. */
	private static List<?> script(FormView editor, String button, String text) {
		// The click must come first, because it is what opens the child isc_script_editor form
		// that getChild looks up next.
		editor.getControl(button).click();
		FormView script = editor.getChild("isc_script_editor");
		// Map.of is immutable, so it is copied into a HashMap before being returned to the parent;
		// the remark carries the button name.
		script.returnDataToParent(new HashMap<>(Map.of("script", text, "remark", button)));
		script.close();
		// The tips are read from the child's show parameter after it is closed; they are what the
		// parent passed in when it opened the child.
		return (List<?>) script.getFormShowParameter().getCustomParam("dynamic_tips");
	}

	@Test
	void dataQueryPicksItsFieldsFromItsOutput() {
		DynamicObject module = EditorFixture.module("f13q");
		FormView editor = EditorFixture.open("DataExtract", "iscx_res_dp_data_query", module);
		editor.getModel().setValue("name", "F13 query");
		// A new query starts with the EMPTY_QUERY_PARAMS resource as its input.
		assertEquals("EMPTY_QUERY_PARAMS", ((DynamicObject) editor.getModel().getValue("input")).getString("number"));
		// No output is chosen yet, so clicking the timestamp field gives a prompt message instead
		// of a field picker.
		editor.getControl("ts_field").click();
		assertTrue(editor.getMessages().get(0).startsWith("请先选择"), editor.getMessages().toString());
		// With the struct set as output, the same click now opens a picker over fid, fnumber and
		// fdate.
		editor.getModel().setValue("output", orders(module, "f13q.orders").getPkValue());
		editor.getControl("ts_field").click();
		EditorFixture.pickField(editor, "fdate");
		assertEquals("fdate", editor.getModel().getValue("ts_field"));
		// Picking the timestamp field also adds it as the first result field, which is why the
		// saved details hold exactly one result field.
		assertEquals("fdate", editor.getModel().getEntryRowEntity("result_fields", 0).get("field_name"));
		editor.invokeOperation("newentry_filter");
		((EntryGrid) editor.getControl("filters")).doubleClickCell("filter_column", 0);
		EditorFixture.pickField(editor, "fnumber");
		editor.getModel().setValue("filter_compare", "STARTS_WITH");
		editor.getModel().setValue("filter_value_fixed", "A");
		((EntryGrid) editor.getControl("filters")).doubleClickCell("filter_value_fixed", 0);
		// The input is still the empty query params resource, so the fixed-value picker has no
		// fields to offer and reports that as a message.
		assertTrue(editor.getMessages().contains("【查询条件参数】没有字段可选，请检查。"), editor.getMessages().toString());
		editor.invokeOperation("newentry");
		editor.invokeOperation("newentry_order");
		((EntryGrid) editor.getControl("order_by_fields")).doubleClickCell("sort_field", 0);
		EditorFixture.pickField(editor, "fid");
		editor.getModel().setValue("sort_mode", "DESC");
		DataQuery query = EditorFixture.saved(editor);
		// The details are the raw stored entries for the saved id, while query is the parsed
		// object; the test checks both.
		Map<String, Object> details = EditorFixture.details(query.getId());
		assertEquals("fnumber", ((Map<?, ?>) ((List<?>) details.get("filters")).get(0)).get("filter_column"));
		assertEquals(1, ((List<?>) details.get("result_fields")).size());
		assertEquals("fdate", query.getTimestampField().getName());
	}

	@Test
	void dataReadReadsItsOutputByTheKeysOfItsInput() {
		DynamicObject module = EditorFixture.module("f13r");
		FormView editor = EditorFixture.open("DataExtract", "iscx_res_dp_data_read", module);
		editor.getModel().setValue("name", "F13 read");
		editor.getModel().setValue("output", orders(module, "f13r.orders").getPkValue());
		// Setting the output also fills the input with the same resource.
		assertEquals(editor.getModel().getValue("output"), editor.getModel().getValue("input"));
		// It also pre-fills one filter, whose fixed value refers to fid; the saved reader reports
		// fid as its only judge field.
		assertEquals("<%fid%>", editor.getModel().getEntryRowEntity("filters", 0).get("filter_value_fixed"));
		editor.invokeOperation("auto_fill");
		// auto_fill adds one result row per struct field, which gives 3 rows here.
		assertEquals(3, editor.getModel().getEntryRowCount("result_fields"));
		editor.getModel().setValue("batch_size", 50);
		DataReader reader = EditorFixture.saved(editor);
		assertEquals(50, reader.getBatchSize());
		assertEquals(Arrays.asList("fid"), reader.getJudgeFields());

		editor = EditorFixture.open("DataExtract", "iscx_res_dp_data_read", module);
		editor.getModel().setValue("output", orders(module, "f13r.orders2").getPkValue());
		// The output is set first, so a filter is generated; switching the input to the empty
		// query params afterwards clears every filter row.
		editor.getModel().setValue("input", FlowFixture.EMPTY_QUERY_PARAMS);
		assertEquals(0, editor.getModel().getEntryRowCount("filters"));
	}

	@Test
	void scriptQueryAndReadOfferTheirVariablesAndFunctions() {
		DynamicObject module = EditorFixture.module("f13s");
		DynamicObject orders = orders(module, "f13s.orders");
		Map<String, Object> fn = new HashMap<>();
		// The function takes one int parameter a and returns r = a * 2.
		fn.put("params", List.of(Map.of("param_field", "a", "param_type", "int")));
		fn.put("results", List.of(Map.of("result_field", "r", "result_type", "int")));
		fn.put("script_tag", "r = a * 2;");
		DynamicObject twice = EditorFixture.resource("Function.ScriptFunction", "f13s_twice", module, fn);
		FormView editor = EditorFixture.open("DataExtract", "iscx_res_dp_script_query", module);
		editor.getModel().setValue("name", "F13 script query");
		editor.getModel().setValue("output", orders.getPkValue());
		editor.getModel().setValue("ts_field", "fdate");
		// The new row references the function under the alias twice; the script then calls it as
		// twice(1).
		editor.invokeOperation("newentry");
		editor.getModel().setValue("function_ref", twice.getPkValue());
		editor.getModel().setValue("function_alias", "twice");
		List<?> tips = script(editor, "btn_open_script_editor", "[{fid: twice(1), fnumber: 'A', fdate: NOW}]");
		// The tips offered to the script editor show the function by its alias and its parameter
		// names.
		assertTrue(tips.toString().contains("twice(a)"), tips.toString());
		// ts_field is set by value here rather than through the picker, and the saved ScriptQuery
		// still resolves it to fdate.
		assertEquals("fdate", EditorFixture.<ScriptQuery>saved(editor).getTimestampField().getName());

		editor = EditorFixture.open("DataExtract", "iscx_res_dp_script_read", module);
		editor.getModel().setValue("name", "F13 script read");
		editor.getModel().setValue("input", orders.getPkValue());
		editor.getModel().setValue("output", orders.getPkValue());
		tips = script(editor, "btn_open_default_script", "src.fnumber = params.fnumber;");
		// The first two tips of the default script are the variables src and params.
		assertEquals(Arrays.asList("src", "params"), Arrays.asList(((Map<?, ?>) tips.get(0)).get("text"), ((Map<?, ?>) tips.get(1)).get("text")));
		script(editor, "btn_open_ext_script", "src.fdate = NOW;");
		// The saved reader's output is the same orders struct that was used as both input and
		// output.
		assertEquals(orders.getLong("id"), EditorFixture.<ScriptReader>saved(editor).getOutput().getId());
	}

	@Test
	void entriesAndReferReadTakeTheirModelsFromADataComb() {
		DynamicObject module = EditorFixture.module("f13c");
		// EditorFixture.comb builds a data comb on the module; both editors below take their
		// models from it.
		DynamicObject order = EditorFixture.comb("f13c", module);

		FormView editor = EditorFixture.open("DataExtract", "iscx_res_dp_entries_read", module);
		editor.getModel().setValue("name", "F13 entries");
		editor.getModel().setValue("data_model", order.getPkValue());
		// Choosing the comb fills the master key with fid and offers its entries as alias choices,
		// the first being lines.
		assertEquals("fid", editor.getModel().getValue("master_pk_field"));
		assertEquals("lines", ((ComboEdit) editor.getControl("entry_alias")).getComboItems().get(0).getValue());
		editor.getModel().setValue("entry_alias", "lines");
		editor.getControl("entry_fk_field").click();
		// The entry foreign key is picked from the fields of the chosen entry model.
		EditorFixture.pickField(editor, "forder");
		// The new result row is filled by the pick that follows.
		editor.invokeOperation("newentry");
		EditorFixture.pickField(editor, "fqty");
		EntriesReader entries = EditorFixture.saved(editor);
		assertEquals("forder", entries.getEntryForeignKeyField());
		// The entry model is resolved from the alias lines to the comb's entry resource numbered
		// f13c.lines.
		assertEquals("f13c.lines", entries.getEntryModel().getNumber());
		assertEquals("fqty", ((Map<?, ?>) ((List<?>) EditorFixture.details(entries.getId()).get("result_fields")).get(0)).get("field_name"));
		// The editor's parent is the resource list, and its first plugin is the one used to reopen
		// saved resources.
		FormView list = (FormView) editor.getParentView();
		ResourceEditorUtil.openResourceEditor(entries.getId(), (AbstractFormPlugin) list.getPlugins().get(0), "refresh_list");
		// The reopened editor is the list's child with the entries form id, and it must show the
		// saved alias and result field.
		FormView reopened = list.getChild("iscx_res_dp_entries_read");
		assertEquals("lines", reopened.getModel().getValue("entry_alias"));
		assertEquals("fqty", reopened.getModel().getEntryEntity("result_fields").get(0).get("field_name"));

		editor = EditorFixture.open("DataExtract", "iscx_res_dp_refer_read", module);
		editor.getModel().setValue("name", "F13 refer");
		editor.getModel().setValue("data_model", order.getPkValue());
		editor.getModel().setValue("ref_alias", "customer");
		editor.getControl("master_fk_field").click();
		// The master foreign key is picked from the master model, and ref_pk_field below is picked
		// from the referenced model.
		EditorFixture.pickField(editor, "fnumber");
		editor.getControl("ref_pk_field").click();
		EditorFixture.pickField(editor, "fcustid");
		editor.invokeOperation("newentry");
		EditorFixture.pickField(editor, "fname");
		ReferReader refer = EditorFixture.saved(editor);
		assertEquals("fnumber", refer.getMasterForeignKeyField());
		assertEquals("fcustid", refer.getRefPrimaryKeyField());
		// The refer editor is reopened through the same list view used for the entries editor
		// above.
		ResourceEditorUtil.openResourceEditor(refer.getId(), (AbstractFormPlugin) list.getPlugins().get(0), "refresh_list");
		reopened = list.getChild("iscx_res_dp_refer_read");
		assertEquals("customer", reopened.getModel().getValue("ref_alias"));
		assertEquals("fname", reopened.getModel().getEntryEntity("result_fields").get(0).get("field_name"));
	}
}
