/*
 * Drives the four data model editor forms (entity, SQL view, struct, comb) through the form test
 * harness: each test sets header values, adds tree rows and opens child dialogs, then checks both
 * the saved details map and the model that EditorFixture.parsed builds from it. Each test opens
 * its editor under a module with its own number, so the tests don't depend on each other's rows.
 * The helper row keeps the steps for adding a row in one place, and fields casts the nested field
 * lists; fields is applied twice to reach the children of a REF or STRUCT row.
 */
package kd.isc.iscx.formplugin.res.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/** F10: the data model editors (entity, SQL view, struct, data comb) save the details their parser reads. */
class EditDataModelsTest {

	/**
	 * Runs op first so the new or inserted row becomes the current one, then sets field and
	 * data_type with no row index, which the tests rely on to write to that current row. A null
	 * type leaves data_type empty, which the SQL view test uses to get the missing-type message.
	 */
	private static void row(FormView editor, String op, String field, String type) {
		editor.invokeOperation(op);
		editor.getModel().setValue("field", field);
		editor.getModel().setValue("data_type", type);
	}

	/**
	 * Unchecked cast: the details keep their fields as a list of maps, and a nested row carries
	 * its own fields key, so the same helper reads both levels.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> fields(Map<String, Object> details) {
		return (List<Map<String, Object>>) details.get("fields");
	}

	@Test
	void entityWithAReferenceAndAnEnum() {
		FormView editor = EditorFixture.open("DataModel", "iscx_res_data_entity", EditorFixture.module("f10e"));
		editor.getModel().setValue("number", "F10_ORDER");
		editor.getModel().setValue("name", "F10 order");
		row(editor, "newentry", "number", "string");
		row(editor, "newentry", "customer", "REF");
		row(editor, "newentry", "status", "ENUM");
		EntryGrid tree = editor.getControl("treeentryentity");
		// Row 0 is the string field number, so inserting a child under it is refused with the tip,
		// and the row count stays at 3.
		tree.clickRow(0);
		editor.invokeOperation("insertentry");
		assertTrue(editor.getMessages().get(0).startsWith("当前选中行：字段数据类型非"), editor.getMessages().toString());
		assertEquals(3, editor.getModel().getEntryRowCount("treeentryentity"));

		// The first save is expected to report the REF row customer, which has no child fields
		// yet; message index 1 is read because index 0 still holds the insert tip.
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().get(1).contains("customer"), editor.getMessages().toString());
		// Selecting the REF row makes insertentry add id as its child, and the primary key flag is
		// set on that new row.
		tree.clickRow(1);
		row(editor, "insertentry", "id", "long");
		editor.getModel().setValue("is_primary_key", true);
		((FieldEdit) editor.getControl("data_type")).input("string", 1);
		assertEquals("REF", editor.getModel().getEntryRowEntity("treeentryentity", 1).get("data_type"));

		// After the insert, the rows are number, customer, id and status, so index 3 is the ENUM
		// row whose enum_values cell opens the enum editor.
		tree.clickCell("enum_values", 3);
		FormView enums = editor.getChild("iscx_dm_enum_editor");
		// Both rows get value A, so save_enum refuses and the dialog stays open; setting B on the
		// current (last-added) row clears the duplicate, and the second save closes it.
		for (String v : new String[] { "A", "A" }) {
			enums.invokeOperation("newentry");
			enums.getModel().setValue("value", v);
			enums.getModel().setValue("text", "audited");
		}
		enums.invokeOperation("save_enum");
		assertFalse(enums.isClosed());
		enums.getModel().setValue("value", "B");
		enums.invokeOperation("save_enum");
		assertTrue(enums.isClosed(), enums.getMessages().toString());

		Map<String, Object> details = EditorFixture.save(editor);
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		// The test never sets digest_format, so the expected #{number} is filled in by the editor
		// or its save, and the parsed model must keep it.
		assertEquals("#{number}", details.get("digest_format"));
		// Index 1 of the saved fields is customer, whose own fields list holds the inserted id row
		// first.
		assertEquals("id", fields(fields(details).get(1)).get(0).get("field"));
		// enum_values is saved as a map from value to text, so B maps to audited.
		assertEquals("audited", ((Map<?, ?>) fields(details).get(2).get("enum_values")).get("B"));
		AbstractDataModel model = EditorFixture.parsed(editor);
		assertEquals("#{number}", model.getDigestFormat());
	}

	@Test
	void sqlViewTakesItsSqlFromTheSqlEditor() {
		FormView editor = EditorFixture.open("DataModel", "iscx_res_data_view", EditorFixture.module("f10v"));
		editor.getModel().setValue("number", "F10_VIEW");
		editor.getModel().setValue("name", "F10 view");
		editor.getControl("view_sql_editor").click();
		FormView sqlEditor = editor.getChild("isc_sql_editor");
		Map<String, Object> sql = new HashMap<>();
		sql.put("script", "select fid, fnumber from t_f10 where fnumber like ?");
		sql.put("remark", "orders by number");
		// The SQL editor answers with script and remark; the assertions below expect the script
		// under sql_tag and the remark under sql.
		sqlEditor.returnDataToParent(sql);
		sqlEditor.close();
		row(editor, "newentry", "fid", "long");
		row(editor, "newentry", "fnumber", null);
		// Row 2 was added with no type, so save reports it by its one-based row number; the next
		// setValue fills data_type on that same current row.
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().get(0).contains("第 2 行：数据类型为空"), editor.getMessages().toString());
		editor.getModel().setValue("data_type", "string");
		Map<String, Object> details = EditorFixture.save(editor);
		assertEquals("select fid, fnumber from t_f10 where fnumber like ?", details.get("sql_tag"));
		assertEquals("orders by number", details.get("sql"));
		assertEquals(2, fields(details).size());
		// The result is unused; the call only checks that the saved details can be parsed.
		EditorFixture.parsed(editor);
	}

	@Test
	void structFieldsComeFromAJsonSample() {
		FormView editor = EditorFixture.open("DataModel", "iscx_res_data_struct", EditorFixture.module("f10s"));
		editor.getModel().setValue("number", "F10_STRUCT");
		editor.getModel().setValue("name", "F10 struct");
		// The stale row shows that the JSON import replaces existing rows: afterwards the tree
		// holds exactly 3 rows, code, lines and qty.
		row(editor, "newentry", "stale", "string");
		editor.invokeOperation("json_import");
		FormView json = editor.getChild("iscx_json_import");
		((CodeEdit) json.getControl("codeeditap")).setText("{\"code\":\"A1\",\"lines\":[{\"qty\":2}]}");
		json.invokeOperation("buttonap");
		// The import asks for confirmation first; only after Yes does the dialog close and the
		// rows get replaced.
		json.answerConfirm(MessageBoxResult.Yes);
		assertTrue(json.isClosed(), json.getMessages().toString());
		assertEquals(3, editor.getModel().getEntryRowCount("treeentryentity"));
		editor.getModel().setValue("digest_format", "#{code}");
		Map<String, Object> details = EditorFixture.save(editor);
		// The test does not fix whether code or lines comes first in the saved list, so it takes
		// whichever row is lines; the array of objects becomes a multiple STRUCT with qty as its
		// child.
		Map<String, Object> lines = fields(details).get(0).get("field").equals("lines") ? fields(details).get(0) : fields(details).get(1);
		assertEquals("STRUCT", lines.get("data_type"));
		assertEquals(true, lines.get("is_multiple"));
		assertEquals("qty", fields(lines).get(0).get("field"));
		EditorFixture.parsed(editor);
	}

	@Test
	void dataCombTakesTheDigestOfItsMainModelAndAliasesOfItsRelations() {
		// The main model is given digest_format #{fnumber}, which the comb editor is expected to
		// copy once data_model is set.
		DynamicObject module = EditorFixture.module("f10c");
		Map<String, Object> order = EditorFixture.model("f10.order", "fid", "long", "fnumber", "string");
		order.put("digest_format", "#{fnumber}");
		DynamicObject main = EditorFixture.resource("DataModel.Struct", "f10.order", module, order);
		DynamicObject lines = EditorFixture.struct("f10.order.lines", module, "fentryid", "long", "fparent", "long");
		FormView editor = EditorFixture.open("DataModel", "iscx_res_data_comb", module);
		editor.getModel().setValue("name", "F10 comb");
		// number is never set in this test, so the editor must fill it in itself.
		assertNotNull(editor.getModel().getValue("number"));
		editor.getModel().setValue("data_model", main.getPkValue());
		assertEquals("#{fnumber}", editor.getModel().getValue("digest_format"));
		editor.invokeOperation("newentry");
		// Choosing the relation model f10.order.lines is expected to default field_alias to lines.
		editor.getModel().setValue("relation_model", lines.getPkValue());
		assertEquals("lines", editor.getModel().getValue("field_alias"));
		Map<String, Object> details = EditorFixture.save(editor);
		// data_model is saved as a reference map, and its id must be the main model's primary key.
		assertEquals(main.getPkValue(), ((Map<?, ?>) details.get("data_model")).get("id"));
		assertEquals("lines", ((Map<?, ?>) ((List<?>) details.get("relations")).get(0)).get("field_alias"));
		assertEquals("#{fnumber}", EditorFixture.<AbstractDataModel>parsed(editor).getDigestFormat());
	}

	/** Inserting a child with no row in the tree shows the tip instead of failing. */
	@Test
	void insertingAChildIntoAnEmptyTreeShowsTheTip() {
		DynamicObject module = EditorFixture.module("f10i");
		// Both editors share one module; each opens with an empty tree, so insertentry has no
		// selected row to insert under.
		for (String form : new String[] { "iscx_res_data_struct", "iscx_res_data_entity" }) {
			FormView editor = EditorFixture.open("DataModel", form, module);
			editor.invokeOperation("insertentry");
			assertTrue(editor.getMessages().get(0).startsWith("当前选中行：字段数据类型非"), editor.getMessages().toString());
			assertEquals(0, editor.getModel().getEntryRowCount("treeentryentity"));
		}
	}
}
