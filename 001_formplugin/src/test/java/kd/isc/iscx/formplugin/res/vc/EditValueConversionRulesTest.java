/*
 * Drives the value conversion editors. open builds source and target structs, each in its own
 * module, and a new rule's editor mapping fcode to fcode. saved saves without closing and loads
 * the rule by the id the editor keeps in its page cache, and script fills a field through a child
 * editor. The tests check that rules convert sample values or that their details hold the saved
 * parts, and that a composite rule with an empty sub-rule row isn't saved.
 */
package kd.isc.iscx.formplugin.res.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;

/** F16: the value-conversion editors stay open after a save, and save rules that convert. */
class EditValueConversionRulesTest {

	/** A new rule's editor, converting fcode of a source model to fcode of a target model. */
	private static FormView open(String form, String prefix) {
		// The target module is the prefix plus t, so source and target belong to different
		// modules.
		DynamicObject src = EditorFixture.struct(prefix + ".src", EditorFixture.module(prefix), "fid", "long", "fcode", "string");
		DynamicObject tar = EditorFixture.struct(prefix + ".tar", EditorFixture.module(prefix + "t"), "fid", "long", "fcode", "string");
		// The editor opens under a solution numbered by the same prefix.
		FormView editor = EditorFixture.open("ValueConvert", form, EditorFixture.solution(prefix));
		editor.getModel().setValue("name", "F16 " + form);
		editor.getModel().setValue("input", src.getPkValue());
		editor.getModel().setValue("output", tar.getPkValue());
		editor.getModel().setValue("src_field", "fcode");
		editor.getModel().setValue("tar_field", "fcode");
		return editor;
	}

	/**
	 * Saves through the form, requires the editor to stay open, and loads the rule by the id kept
	 * in the page cache. A second save on the same editor returns the updated rule.
	 */
	private static AbstractValueConverter saved(FormView editor) {
		editor.invokeOperation("save");
		assertFalse(editor.isClosed());
		// Long.parseLong throws if no id was cached, so this works only after a save has
		// succeeded.
		return (AbstractValueConverter) ResourceUtil.getResource(Long.parseLong(editor.getPageCache().get("id")));
	}

	/**
	 * Clicks the control, takes the child form named by action, and returns the script with a
	 * remark equal to the control name before closing the child.
	 */
	private static void script(FormView editor, String control, String action, String script) {
		editor.getControl(control).click();
		FormView child = editor.getChild(action);
		child.returnDataToParent(new HashMap<>(Map.of("script", script, "remark", control)));
		child.close();
	}

	@Test
	void lookupTableIsSavedOnceAndReturnsItsIdOnClose() {
		FormView editor = open("iscx_res_vc_lookup", "f16l");
		assertEquals("f16ls", editor.getModel().getValue("src_system"));
		// src_field is cleared and then filled again through the field picker that clicking it
		// opens.
		editor.getModel().setValue("src_field", null);
		editor.getControl("src_field").click();
		EditorFixture.pickField(editor, "fcode");
		assertEquals("fcode", editor.getModel().getValue("src_field"));
		// Running test before the first save only reports that the rule must be saved first.
		editor.invokeOperation("test");
		assertTrue(editor.getMessages().contains("请先保存，再测试"), editor.getMessages().toString());
		// Two lookup rows map A to a and B to b.
		for (String v : new String[] { "A", "B" }) {
			editor.invokeOperation("newentry");
			editor.getModel().setValue("src", v);
			editor.getModel().setValue("tar", v.toLowerCase());
		}
		// Saving converts A to a and posts the save message.
		assertEquals("a", saved(editor).cast(null, null, "A"));
		assertTrue(editor.getMessages().contains("保存成功"), editor.getMessages().toString());
		// A default value is added and the rule is saved again, so C, which has no row, now
		// converts to z.
		editor.getModel().setValue("default_value", "z");
		AbstractValueConverter again = saved(editor);
		assertEquals("z", again.cast(null, null, "C"));
		editor.invokeOperation("test");
		// After a save, test opens the test form with the rule's id as its id parameter.
		assertEquals(again.getId(), (Long) editor.getChild("iscx_res_vc_test").getFormShowParameter().getCustomParam("id"));
		editor.close();
		// Closing hands the id back as the editor's return data.
		assertEquals(again.getId(), ((Map<?, ?>) editor.getReturnData()).get("id"));
	}

	@Test
	void scriptAndSqlRulesTakeTheirTextFromTheirEditors() {
		FormView editor = open("iscx_res_vc_script", "f16s");
		// The script rule's text comes from the script editor; param + '-x' turns A into A-x.
		script(editor, "script_remark", "isc_script_editor", "param + '-x'");
		assertEquals("A-x", saved(editor).cast(null, null, "A"));

		editor = open("iscx_res_vc_sql", "f16q");
		script(editor, "sql_text", "isc_sql_editor", "select fname from t_f16 where fcode = ?");
		// An SQL text without a result alias brings a warning that the script sets no result.
		assertTrue(editor.getMessages().contains("警告：SQL脚本没有设置返回值as result."), editor.getMessages().toString());
		script(editor, "sql_text", "isc_sql_editor", "select fname as result from t_f16 where fcode = ?");
		// The aliased text replaces the first one and is saved under sql_tag.
		Map<String, Object> details = EditorFixture.details(saved(editor).getId());
		assertEquals("select fname as result from t_f16 where fcode = ?", details.get("sql_tag"));
	}

	@Test
	void candidateKeyJavaAndCompositeRulesSaveTheirParts() {
		FormView editor = open("iscx_res_vc_candidate_key", "f16c");
		// A new fields_mapping row gets both of its columns from the field picker, opened by
		// double-clicking each cell.
		editor.invokeOperation("newentry");
		EntryGrid grid = editor.getControl("fields_mapping");
		grid.doubleClickCell("src_column", 0);
		EditorFixture.pickField(editor, "fcode");
		grid.doubleClickCell("tar_column", 0);
		EditorFixture.pickField(editor, "fcode");
		Map<?, ?> row = (Map<?, ?>) ((List<?>) EditorFixture.details(saved(editor).getId()).get("fields_mapping")).get(0);
		assertEquals("fcode", row.get("src_column"));
		assertEquals("fcode", row.get("tar_column"));

		editor = open("iscx_res_vc_java", "f16j");
		// Only the Java rule's id is used below, as the composite rule's sub-rule.
		editor.getModel().setValue("class_name", "msvc://kd.isc.f16.Codes/convert");
		long java = saved(editor).getId();
		editor = open("iscx_res_vc_composit_rule", "f16m");
		editor.invokeOperation("newentry");
		// The sub-rule row refers to the Java rule by id and sets src_conn to $src.
		editor.getModel().setValue("vc_rule", java);
		editor.getModel().setValue("src_conn", "$src");
		List<?> rules = (List<?>) EditorFixture.details(saved(editor).getId()).get("sub_rules");
		// Each sub rule is saved as a map whose rule entry is a map holding the referenced rule's
		// id.
		assertEquals(java, ((Map<?, ?>) ((Map<?, ?>) rules.get(0)).get("rule")).get("id"));
	}

	/** Saving a composite rule whose sub-rule row has no rule reports the row and saves nothing. */
	@Test
	void compositeRuleWithoutASubRuleIsNotSaved() {
		FormView editor = open("iscx_res_vc_composit_rule", "f16n");
		// The row gets a src_conn but no vc_rule.
		editor.invokeOperation("newentry");
		editor.getModel().setValue("src_conn", "$src");
		editor.invokeOperation("save");
		// The message numbers rows from 1.
		assertTrue(editor.getMessages().contains("第1行子规则没有选择值转换规则。"), editor.getMessages().toString());
		// No id lands in the page cache, the id that saved relies on.
		assertNull(editor.getPageCache().get("id"));
	}
}
