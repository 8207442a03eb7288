/*
 * Tests the resource picker that opens from the `BasedataEdit` fields of the data query editor.
 * `queryEditor` opens that editor with a module's id as its catalog. The first test picks the
 * output model three ways: by catalog node, then by search across modules with a double-click,
 * then by closing with no choice. The second test uses the input field's picker to create a new
 * struct. Each picked resource is checked by primary key in the editor's model.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.FormFixture;

/** F29: a resource field of an editor is filled from the resource picker, by catalog, search and double-click; the picker can add a resource. */
class PickResourceTest {

	/**
	 * Opens the data query editor with the module id as its `catalog` parameter and returns it as
	 * a child of home.
	 */
	private static FormView queryEditor(DynamicObject module) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("iscx_res_dp_data_query");
		p.setCustomParam("catalog", module.getLong("id"));
		FormView home = FormFixture.home();
		home.showForm(p);
		return home.getChild("iscx_res_dp_data_query");
	}

	@Test
	void pickTheOutputModelByCatalogThenBySearch() {
		DynamicObject module = OpenCopySaveResourceTest.module("f29a");
		DynamicObject orders = OpenCopySaveResourceTest.table("F29_ORDERS", module, "tenant_a", "FID");
		OpenCopySaveResourceTest.table("F29_ITEMS", module, "tenant_a", "FID");
		FormFixture.resource("F29_QUERY", "DataExtract.DataQuery", module);
		// This table is in another module and is reached only through search.
		DynamicObject other = OpenCopySaveResourceTest.table("F29_ELSEWHERE", OpenCopySaveResourceTest.module("f29b"), "tenant_a", "FID");
		FormView editor = queryEditor(module);

		((BasedataEdit) editor.getControl("output")).click();
		FormView picker = editor.getChild("iscx_res_select");
		((TreeView) picker.getControl("treeviewap")).clickNode(module.getString("id"));
		// Only the two tables of the clicked module are offered for output, in saved order. The
		// query in the same module is not offered.
		assertEquals(List.of("F29_ORDERS", "F29_ITEMS"), FormFixture.numbers(picker));
		((BillList) picker.getControl("billlistap")).selectRows(0, true);
		picker.invokeOperation("btnok");
		assertTrue(picker.isClosed());
		// `btnok` closes the picker and writes the selected table into `output`.
		assertEquals(orders.getPkValue(), ((DynamicObject) editor.getModel().getValue("output")).getPkValue());

		((BasedataEdit) editor.getControl("output")).click();
		picker = editor.getChild("iscx_res_select");
		((Search) picker.getControl("searchap")).enter("F29_ELSE");
		// The new picker finds a table in module `f29b` by search, even though no catalog node was
		// clicked.
		assertEquals(List.of("F29_ELSEWHERE"), FormFixture.numbers(picker));
		((BillList) picker.getControl("billlistap")).doubleClickRow(0);
		assertEquals(other.getPkValue(), ((DynamicObject) editor.getModel().getValue("output")).getPkValue());

		// closed with no choice, the field keeps its resource
		((BasedataEdit) editor.getControl("output")).click();
		// Closing the picker without a choice must leave `output` unchanged.
		editor.getChild("iscx_res_select").close();
		assertEquals(other.getPkValue(), ((DynamicObject) editor.getModel().getValue("output")).getPkValue());
	}

	@Test
	void theInputPickerAddsAStructInTheFocusedLeafCatalog() {
		DynamicObject module = OpenCopySaveResourceTest.module("f29c");
		FormView editor = queryEditor(module);

		((BasedataEdit) editor.getControl("input")).click();
		FormView picker = editor.getChild("iscx_res_select");
		// The picker for `input` shows the new button.
		assertTrue(picker.isVisible("new_btn"));
		Button add = picker.getControl("new_btn");
		// With no leaf catalog in focus, the button only shows a prompt. The module node clicked
		// next counts as a leaf.
		add.click();
		assertTrue(picker.getMessages().contains("请选择资源目录树的叶子节点数据"), picker.getMessages().toString());
		((TreeView) picker.getControl("treeviewap")).clickNode(module.getString("id"));
		add.click();
		// The struct form opens as a child of the picker. `digest_format` names the field that the
		// one entry row defines as a date.
		FormView struct = picker.getChild("iscx_res_data_struct");
		struct.getModel().setValue("number", "F29_PARAMS");
		struct.getModel().setValue("name", "F29 params");
		struct.getModel().setValue("digest_format", "FDATE");
		struct.invokeOperation("newentry");
		struct.getModel().setValue("field", "FDATE");
		struct.getModel().setValue("data_type", "date");
		struct.invokeOperation("save");
		// After saving, the struct form closes and the picker's list shows the new struct in the
		// focused catalog.
		assertTrue(struct.isClosed(), struct.getMessages().toString());
		assertEquals(List.of("F29_PARAMS"), FormFixture.numbers(picker));
	}
}
