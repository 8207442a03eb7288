/*
 * Builds a script function in its editor. Parameter and result rows are added, and the script
 * editor is opened to check what it is given and to return a script. The function is then saved,
 * parsed and invoked with sample arguments.
 */
package kd.isc.iscx.formplugin.res.fn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.fn.ScriptFunction;

/** F12: a script function gets its parameters, results and script in its editor, and the saved function runs. */
class EditScriptFunctionTest {

	/**
	 * Adds a row to the param or result entry through its newentry_ operation, then sets that
	 * row's field and type, whose names are the entry name plus _field and _type.
	 */
	private static void row(FormView editor, String entry, String field, String type) {
		editor.invokeOperation("newentry_" + entry);
		editor.getModel().setValue(entry + "_field", field);
		editor.getModel().setValue(entry + "_type", type);
	}

	@Test
	void writeAFunctionInTheScriptEditor() {
		FormView editor = EditorFixture.open("Function", "iscx_res_fn_script", EditorFixture.module("f12"));
		editor.getModel().setValue("name", "F12 add");
		row(editor, "param", "a", "int");
		// The label goes on the row just added, a, while b gets none.
		editor.getModel().setValue("param_label", "first");
		row(editor, "param", "b", "int");
		row(editor, "result", "sum", "int");
		editor.getControl("btn_open_script_editor").click();
		FormView script = editor.getChild("isc_script_editor");
		// Context variables list the parameters and then the results, each in row order.
		assertEquals(Arrays.asList("a", "b", "sum"), script.getFormShowParameter().getCustomParam("context_variables"));
		List<?> tips = (List<?>) script.getFormShowParameter().getCustomParam("dynamic_tips");
		assertEquals("a // first", ((Map<?, ?>) tips.get(0)).get("title"));
		// b has no label, so its tip title falls back to a default text after the //.
		assertEquals("b // 函数参数", ((Map<?, ?>) tips.get(1)).get("title"));
		assertEquals("user_defined_function", script.getFormShowParameter().getCustomParam("env"));
		Map<String, Object> edited = new HashMap<>();
		edited.put("script", "sum = a + b;");
		edited.put("remark", "adds");
		script.returnDataToParent(edited);
		script.close();

		Map<String, Object> details = EditorFixture.save(editor);
		// As in the other editors, the saved script key holds the returned remark.
		assertEquals("adds", details.get("script"));
		assertEquals(2, ((List<?>) details.get("params")).size());
		ScriptFunction fn = EditorFixture.parsed(editor);
		// Invoking with 2 and the string 3 yields 5 rather than a concatenation, so the string
		// argument is treated as the declared int.
		assertEquals(5, fn.invoke(null, new Object[] { 2, "3" }));
	}
}
