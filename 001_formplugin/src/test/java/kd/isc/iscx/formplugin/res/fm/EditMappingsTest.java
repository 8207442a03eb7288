/*
 * Exercises the data mapping editors. Each test builds source and target struct models in separate
 * modules, opens an editor under a solution and sets input and output. It then fills mappings
 * through auto_mapping, the field and aggregate pickers, or the script editor before saving.
 * Results are checked in the saved details and in the parsed mapping, and the field mapping is
 * also run on one sample record.
 */
package kd.isc.iscx.formplugin.res.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.map.FieldMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMappingX;

/** F15: the mapping editors (field mapping, script mapping, batch script mapping) save mappings that map. */
class EditMappingsTest {

	/**
	 * Creates a module numbered by system for the model. The tests expect the system value of such
	 * a model to read as that number plus s, for example f15as for f15a.
	 */
	private static DynamicObject model(String system, String number, String... fields) {
		return EditorFixture.struct(number, EditorFixture.module(system), fields);
	}

	@Test
	void fieldMappingMapsTheSameNamesAndAPickedColumn() {
		DynamicObject src = model("f15a", "f15.src", "fid", "long", "fnumber", "string", "fqty", "int");
		DynamicObject tar = model("f15b", "f15.tar", "fid", "long", "fnumber", "string", "famount", "int");
		FormView editor = EditorFixture.open("DataMapping", "iscx_res_transfer_field_m", EditorFixture.solution("f15f"));
		editor.getModel().setValue("name", "F15 field mapping");
		// Setting input fills src_system from the input model's module.
		editor.getModel().setValue("input", src.getPkValue());
		assertEquals("f15as", editor.getModel().getValue("src_system"));
		// Choosing the input model again as output is refused: the value is cleared and a message
		// says input and output can't be the same.
		editor.getModel().setValue("output", src.getPkValue());
		assertNull(editor.getModel().getValue("output"));
		assertTrue(editor.getMessages().contains("输入模型与输出模型不能相同。"), editor.getMessages().toString());
		editor.getModel().setValue("output", tar.getPkValue());
		// auto_mapping adds one row per target column and fills the source only where names match,
		// so row 2, famount, has no source column.
		editor.invokeOperation("auto_mapping");
		DynamicObject famount = editor.getModel().getEntryRowEntity("mapping_entries", 2);
		assertEquals("famount", famount.get("tar_column"));
		assertNull(famount.get("src_column"));
		EntryGrid grid = editor.getControl("mapping_entries");
		// Double-clicking the src_column cell opens the field picker for that row. Picking fqty
		// fills src_desc as name-type, giving fqty-int.
		grid.doubleClickCell("src_column", 2);
		EditorFixture.pickField(editor, "fqty");
		assertEquals("fqty-int", editor.getModel().getEntryRowEntity("mapping_entries", 2).get("src_desc"));
		// Double-clicking aggr_fn opens the aggregate selector, and its returned sum lands in row
		// 2.
		grid.doubleClickCell("aggr_fn", 2);
		FormView aggr = editor.getChild("isc_aggr_fn_selecor");
		aggr.returnDataToParent(new HashMap<>(Map.of("aggr_fn", "sum")));
		aggr.close();
		assertEquals("sum", editor.getModel().getEntryRowEntity("mapping_entries", 2).get("aggr_fn"));
		// A fixed value on a row that already has a source column makes save fail. The last
		// message says the row can't have both.
		editor.getModel().setValue("fixed_value", "1", 2);
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().get(editor.getMessages().size() - 1).contains("行不能同时配置源字段和直接赋值"), editor.getMessages().toString());
		// Both the fixed value and the sum are cleared before the real save, so the mapping copies
		// fqty as is.
		editor.getModel().setValue("fixed_value", null, 2);
		editor.getModel().setValue("aggr_fn", null, 2);
		Map<String, Object> details = EditorFixture.save(editor);
		assertEquals("f15bs", details.get("tar_system"));
		Map<String, Object> mapped = new HashMap<>();
		// doMapping gets null for its first two arguments and fills mapped from the record: fid
		// and fnumber by name, and fqty's 3 into famount.
		EditorFixture.<FieldMapping>parsed(editor).doMapping(null, null, Map.of("fid", 7L, "fnumber", "A7", "fqty", 3), mapped);
		assertEquals(Map.of("fid", 7L, "fnumber", "A7", "famount", 3), mapped);
	}

	@Test
	void scriptMappingsOfferTheirRecordsOrBatches() {
		DynamicObject src = model("f15c", "f15.src2", "fid", "long", "fnumber", "string");
		DynamicObject tar = model("f15d", "f15.tar2", "fid", "long", "fcode", "string");
		// Both script editors run the same steps; the form ending in x is the batch one, and its
		// script works over arrays.
		for (String form : new String[] { "iscx_res_transfer_script", "iscx_res_transfer_scriptx" }) {
			FormView editor = EditorFixture.open("DataMapping", form, EditorFixture.solution("f15s"));
			editor.getModel().setValue("name", "F15 " + form);
			editor.getModel().setValue("input", src.getPkValue());
			editor.getModel().setValue("output", tar.getPkValue());
			assertEquals("f15ds", editor.getModel().getValue("tar_system"));
			editor.getControl("btn_open_default_script").click();
			FormView script = editor.getChild("isc_script_editor");
			List<?> variables = (List<?>) script.getFormShowParameter().getCustomParam("context_variables");
			boolean batch = form.endsWith("x");
			// The first context variable tells the forms apart: _srcs for the batch form, src for
			// the per-record form.
			assertEquals(batch ? "_srcs" : "src", variables.get(0));
			script.returnDataToParent(new HashMap<>(Map.of("remark", "code from number",
					"script", batch ? "for (var i = 0; i < _srcs.length; i++) { _tars[i].fcode = _srcs[i].fnumber; }" : "tar.fcode = src.fnumber;")));
			script.close();
			editor.getModel().setValue("batch_size", 20);
			Map<String, Object> details = EditorFixture.save(editor);
			// default_script in the saved details holds the returned remark, not the script text.
			assertEquals("code from number", details.get("default_script"));
			Object mapping = EditorFixture.parsed(editor);
			// The parsed type follows the form: ScriptMappingX for the batch form, ScriptMapping
			// otherwise.
			assertTrue(batch ? mapping instanceof ScriptMappingX : mapping instanceof ScriptMapping, mapping.toString());
		}
	}
}
