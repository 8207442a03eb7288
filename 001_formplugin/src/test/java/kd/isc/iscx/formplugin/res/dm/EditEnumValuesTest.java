/*
 * Opens the struct model editor from the home form through the struct helper, builds an ENUM
 * field, and edits its values in the enum editor child form. The first test goes through refusing
 * a non-enum row and a duplicate value, saving, reading details_tag back from iscx_resource, and
 * reopening the model read-only. The second test checks that an over-long text keeps the enum
 * editor open.
 */
package kd.isc.iscx.formplugin.res.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FormFixture;

/** F33: the enum values of a model field are edited in their own form, refused when a value repeats, and saved with the model. */
class EditEnumValuesTest {

	@Test
	void enumValuesAreEditedForAnEnumFieldAndSavedWithTheModel() {
		FormView home = FormFixture.home();
		FormView editor = struct(home, 0L, false);
		editor.getModel().setValue("number", "F33_ORDER");
		editor.getModel().setValue("name", "F33 order");
		editor.getModel().setValue("catalog", BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", "Common") }));
		for (String[] f : new String[][] { { "number", "string" }, { "status", "ENUM" } }) {
			editor.invokeOperation("newentry");
			editor.getModel().setValue("field", f[0]);
			editor.getModel().setValue("data_type", f[1]);
		}
		EntryGrid grid = editor.getControl("treeentryentity");
		// Row 0 is a string field, so the click is refused with a message and no enum editor child
		// is opened.
		grid.clickCell("enum_values", 0);
		assertTrue(editor.getMessages().contains("当前配置行非枚举类型，不允许编辑枚举详情。"), editor.getMessages().toString());
		assertEquals(null, editor.getChild("iscx_dm_enum_editor"));

		grid.clickCell("enum_values", 1);
		FormView enums = editor.getChild("iscx_dm_enum_editor");
		// The third entry repeats A; the refusal quotes the duplicates as ["A"], and deleteentry
		// then removes the current row, the last added one with text again, leaving A and B.
		for (String[] v : new String[][] { { "A", "open" }, { "B", "closed" }, { "A", "again" } }) {
			enums.invokeOperation("newentry");
			enums.getModel().setValue("value", v[0]);
			enums.getModel().setValue("text", v[1]);
		}
		enums.invokeOperation("save_enum");
		assertFalse(enums.isClosed());
		assertTrue(enums.getMessages().get(0).contains("[\"A\"]"), enums.getMessages().toString());
		enums.invokeOperation("deleteentry");
		enums.invokeOperation("save_enum");
		assertTrue(enums.isClosed());

		editor.invokeOperation("save");
		// The return data carries the id of the saved resource, used to load its stored details.
		long id = (Long) ((Map<?, ?>) editor.getReturnData()).get("id");
		Map<?, ?> details = (Map<?, ?>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
		// Field index 1 is status; its enum_values map keeps exactly the two remaining values.
		assertEquals(Map.of("A", "open", "B", "closed"), ((Map<?, ?>) ((List<?>) details.get("fields")).get(1)).get("enum_values"));

		// a model opened read-only shows its values in a read-only enum editor
		FormView viewer = struct(home, id, true);
		((EntryGrid) viewer.getControl("treeentryentity")).clickCell("enum_values", 1);
		// Opened from a read-only model, the enum editor gets VIEW status and still shows both
		// saved values.
		FormView view = viewer.getChild("iscx_dm_enum_editor");
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		assertEquals(2, view.getModel().getEntryRowCount("enum_values"));
	}

	@Test
	void valuesTooLongForTheModelFieldKeepTheEditorOpen() {
		FormView editor = struct(FormFixture.home(), 0L, false);
		editor.invokeOperation("newentry");
		editor.getModel().setValue("data_type", "ENUM");
		((EntryGrid) editor.getControl("treeentryentity")).clickCell("enum_values", 0);
		FormView enums = editor.getChild("iscx_dm_enum_editor");
		enums.invokeOperation("newentry");
		enums.getModel().setValue("value", "X");
		// A 2000-character text is too long for the model field; the refusal quotes that length
		// and the dialog stays open.
		enums.getModel().setValue("text", "x".repeat(2000));
		enums.invokeOperation("save_enum");
		assertFalse(enums.isClosed());
		assertTrue(enums.getMessages().get(0).contains("2000"), enums.getMessages().toString());
	}

	/**
	 * Opens the struct editor as a child of home; id 0 is passed for a new model, readOnly chooses
	 * view mode, and the child is looked up by form id once showForm returns.
	 */
	private static FormView struct(FormView home, long id, boolean readOnly) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_res_data_struct");
		p.setCustomParam("id", id);
		p.setCustomParam("readOnly", readOnly);
		home.showForm(p);
		return home.getChild("iscx_res_data_struct");
	}
}
