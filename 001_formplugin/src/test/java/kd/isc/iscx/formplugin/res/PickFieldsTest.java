/*
 * Tests the field picker that opens from text edits in resource editors. `editorOf` saves a struct
 * model with `FID`, `FDATE` and a nested `customer` struct holding `FNUMBER`. It opens the given
 * editor form in that module's catalog and sets the model into the field the picker reads. Each
 * test clicks a text edit, then works in the picker's tree, flat list, search and selected entry.
 * It confirms with `btnok` and checks what is written back to the editor. Nested fields come back
 * as dotted paths such as `customer.FNUMBER`.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FormFixture;

/** F30: fields of a data model, nested ones included, are picked for a data query's result columns and time-stamp field, and for a rule's source fields. */
class PickFieldsTest {

	/** An editor of the form, opened in a new module, whose field holds a struct with a nested customer struct. */
	private static FormView editorOf(String formId, String field, String prefix) {
		DynamicObject module = OpenCopySaveResourceTest.module(prefix);
		DynamicObject model = FormFixture.resource(prefix.toUpperCase() + "_ORDER", "DataModel.Struct", module);
		// Ids 1 to 4 are distinct across both levels. The nested field is later addressed by the
		// picker as `customer.FNUMBER`.
		model.set("details_tag", "{\"data_type\":\"STRUCT\",\"fields\":[{\"id\":1,\"field\":\"FID\",\"label\":\"内码\",\"data_type\":\"long\"},"
				+ "{\"id\":2,\"field\":\"FDATE\",\"label\":\"日期\",\"data_type\":\"date\"},{\"id\":3,\"field\":\"customer\",\"label\":\"客户\","
				+ "\"data_type\":\"STRUCT\",\"fields\":[{\"id\":4,\"field\":\"FNUMBER\",\"label\":\"编码\",\"data_type\":\"string\"}]}]}");
		// The model is saved before the editor opens, so the primary key set into the editor field
		// below refers to a stored resource.
		SaveServiceHelper.save(new DynamicObject[] { model });
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		// The module id is passed as the `catalog` custom parameter, so the editor is opened
		// within that module.
		p.setCustomParam("catalog", module.getLong("id"));
		FormView home = FormFixture.home();
		home.showForm(p);
		FormView editor = home.getChild(formId);
		// Setting the field by primary key gives the picker the model whose fields it lists. The
		// prefix keeps numbers apart between tests; for example, `f30a` gives `F30A_ORDER`.
		editor.getModel().setValue(field, model.getPkValue());
		return editor;
	}

	private static FormView queryEditor(String prefix) {
		return editorOf("iscx_res_dp_data_query", "output", prefix);
	}

	/**
	 * Reads one field from each row of an entry, in model order. If the entry has no rows, the
	 * list is empty.
	 */
	private static List<Object> column(FormView view, String entry, String field) {
		List<Object> values = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
			values.add(row.get(field));
		}
		return values;
	}

	@Test
	void pickSeveralFieldsFromTheTreeForTheResultColumns() {
		FormView editor = queryEditor("f30a");
		// A new result row is added and selected before the picker opens. With two fields chosen,
		// `result_fields` ends with two rows.
		editor.invokeOperation("newentry");
		((EntryGrid) editor.getControl("result_fields")).selectRows(0);
		((TextEdit) editor.getControl("field_name")).click();

		FormView picker = editor.getChild("iscx_res_field_select");
		// At the root, only top-level fields are listed, so `customer` appears as itself and not
		// as its child.
		assertEquals(List.of("FID", "FDATE", "customer"), column(picker, "entryentity", "fullnumber"));
		TreeView tree = picker.getControl("treeviewap");
		EntryGrid fields = picker.getControl("entryentity");
		// Clicking the `customer` node lists its children under their full dotted path.
		tree.clickNode("customer");
		assertEquals(List.of("customer.FNUMBER"), column(picker, "entryentity", "fullnumber"));
		// Ticking a row adds it to the selected entry. The selection is kept when the tree moves
		// back to `$root`.
		fields.tickRow(0);
		tree.clickNode("$root");
		fields.tickRow(0);
		// At the root, row 1 is `FDATE`. It is ticked twice, so it is added and then removed
		// again. The selected entry keeps the order of ticking: `customer.FNUMBER` first, then
		// `FID`.
		fields.tickRow(1);
		fields.tickRow(1);
		assertEquals(List.of("customer.FNUMBER", "FID"), column(picker, "selectedentry", "selected"));
		picker.invokeOperation("btnok");

		assertTrue(picker.isClosed());
		// The picker writes its selections into `result_fields` in the same order it held them.
		assertEquals(List.of("customer.FNUMBER", "FID"), column(editor, "result_fields", "field_name"));
	}

	@Test
	void pickOneTimeStampFieldFoundBySearchOrInTheFlatList() {
		FormView editor = queryEditor("f30b");
		((TextEdit) editor.getControl("ts_field")).click();
		FormView picker = editor.getChild("iscx_res_field_select");
		// With nothing chosen, `btnok` leaves the picker open and adds a prompt to choose a field.
		picker.invokeOperation("btnok");
		assertFalse(picker.isClosed());
		assertTrue(picker.getMessages().contains("请选择字段。"), picker.getMessages().toString());

		((Search) picker.getControl("searchap")).enter("NUMB");
		// The search `NUMB` reaches into the nested struct and returns the match under its full
		// path.
		assertEquals(List.of("customer.FNUMBER"), column(picker, "entryentity", "fullnumber"));
		// Setting `tile` hides the left tree pane. The flat list then holds all three leaf fields,
		// so the earlier search no longer narrows it.
		picker.getModel().setValue("tile", Boolean.TRUE);
		assertTrue(((SplitContainer) picker.getControl("splitcontainerap")).isHidden(SplitDirection.left));
		List<Object> flat = column(picker, "entryentity", "fullnumber");
		assertEquals(3, flat.size(), flat.toString());
		assertTrue(flat.containsAll(List.of("FID", "FDATE", "customer.FNUMBER")), flat.toString());
		EntryGrid fields = picker.getControl("entryentity");
		// Rows are found by `indexOf` because the flat order is not asserted. For the time-stamp
		// field, a click replaces the choice, so clicking `FID` and then `FDATE` leaves only
		// `FDATE`.
		fields.clickRow(flat.indexOf("FID"));
		fields.clickRow(flat.indexOf("FDATE"));
		assertEquals(List.of("FDATE"), column(picker, "selectedentry", "selected"));
		picker.invokeOperation("btnok");

		// The chosen time-stamp field is written to `ts_field` and also becomes the only result
		// column.
		assertEquals("FDATE", editor.getModel().getValue("ts_field"));
		assertEquals(List.of("FDATE"), column(editor, "result_fields", "field_name"));
	}

	@Test
	void theFieldAlreadyChosenComesTickedAndCanBeRemovedOrCleared() {
		FormView editor = editorOf("iscx_res_vc_java", "input", "f30c");
		// The value is set before the picker opens, so the picker starts with it already in the
		// selected entry.
		editor.getModel().setValue("src_field", "customer.FNUMBER");
		((TextEdit) editor.getControl("src_field")).click();
		FormView picker = editor.getChild("iscx_res_field_select");
		assertEquals(List.of("customer.FNUMBER"), column(picker, "selectedentry", "selected"));
		EntryGrid fields = picker.getControl("entryentity");
		// At the root, `customer.FNUMBER` is not a row, so no row is ticked. Under the `customer`
		// node it is row 0, and it comes ticked.
		assertArrayEquals(new int[0], fields.getSelectRows());
		((TreeView) picker.getControl("treeviewap")).clickNode("customer");
		assertArrayEquals(new int[] { 0 }, fields.getSelectRows());

		((EntryGrid) picker.getControl("selectedentry")).selectRows(0);
		// Deleting the row from the selected entry also unticks it in the field grid.
		picker.invokeOperation("deleteentry");
		assertTrue(column(picker, "selectedentry", "selected").isEmpty());
		assertArrayEquals(new int[0], fields.getSelectRows());
		// Row 0 under `customer` is `customer.FNUMBER`. It is chosen again and then `clear`
		// empties the selection.
		fields.clickRow(0);
		picker.invokeOperation("clear");
		assertTrue(column(picker, "selectedentry", "selected").isEmpty());
		((TreeView) picker.getControl("treeviewap")).clickNode("$root");
		// At the root, row 1 is `FDATE`. That single choice replaces the earlier value of
		// `src_field`.
		fields.clickRow(1);
		picker.invokeOperation("btnok");
		assertEquals("FDATE", editor.getModel().getValue("src_field"));
	}
}
