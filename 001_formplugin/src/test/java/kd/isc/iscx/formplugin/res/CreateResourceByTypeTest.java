/*
 * Drives the data model resource list through the type selector into a resource editor, on
 * catalogs built by FormFixture with a Module under a System under an Industry. Each test opens
 * the home page, opens the list form "iscx_catalog_for_res_v3", focuses a catalog node in its tree
 * and then invokes "select_type", which opens "iscx_resource_type_select" as a child of the list.
 * The first test goes on through the table editor's failed and successful saves to the stored
 * record. The other two check how the ticked group and the focused node shape what the selector
 * receives.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F4: a resource is created by choosing its type for the focused catalog; its editor saves it and the list shows it. */
class CreateResourceByTypeTest {

	@Test
	void chooseTheTypeThenFillAndSaveItsEditor() {
		FormView home = FormFixture.home();
		// The catalogs are built innermost first: the Industry has no parent, the System hangs
		// under it and the Module under the System, and only the Module's node is focused.
		DynamicObject module = FormFixture.catalog("f4ap", CatalogType.Module,
				FormFixture.catalog("f4fi", CatalogType.System, FormFixture.catalog("f4erp", CatalogType.Industry, null)));
		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));

		// The selector takes its catalog type from the node focused when "select_type" runs, so
		// here it must read Module.
		list.invokeOperation("select_type");
		FormView selector = list.getChild("iscx_resource_type_select");
		assertEquals(CatalogType.Module.name(), selector.getModel().getValue("catalog_type"));
		BillList types = selector.getControl("billlistap");
		ListSelectedRowCollection rows = types.getCurrentListAllRowCollection();
		// Each row must carry the "DataModel." prefix because the list was opened from the
		// DataModel menu; the loop keeps the index of the last row numbered "DataModel.Table".
		int table = -1;
		for (int i = 0; i < rows.size(); i++) {
			assertTrue(rows.get(i).getNumber().startsWith("DataModel."), rows.toString());
			table = "DataModel.Table".equals(rows.get(i).getNumber()) ? i : table;
		}
		types.selectRows(table, true);
		// "next" closes the selector and opens the editor of the chosen type as a child of the
		// list, not of the selector.
		selector.invokeOperation("next");
		assertTrue(selector.isClosed());

		FormView editor = list.getChild("iscx_res_data_table");
		// The new resource's catalog_id is taken from the focused module.
		assertEquals(module.getLong("id"), editor.getFormModel().getDataEntity().getLong("catalog_id"));
		editor.getModel().setValue("number", "F4_ORDERS");
		editor.getModel().setValue("name", "F4 orders");
		// FBILLNO is entered twice so that the first save fails with a message naming the
		// duplicated field.
		for (String field : new String[] { "FID", "FBILLNO", "FBILLNO" }) {
			editor.invokeOperation("newentry");
			editor.getModel().setValue("field", field);
			editor.getModel().setValue("data_type", "string");
		}
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().get(0).contains("FBILLNO"), editor.getMessages().toString());
		// After the duplicate is removed, two fields remain, which is the count asserted on the
		// stored details below.
		editor.invokeOperation("deleteentry");
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());

		assertTrue(FormFixture.numbers(list).contains("F4_ORDERS"));
		// The success message lands on the list, since the editor has already closed.
		assertTrue(list.getMessages().contains("保存成功"), list.getMessages().toString());
		// A closed editor's return data is a map holding the id of the saved resource.
		long id = (Long) ((Map<?, ?>) editor.getReturnData()).get("id");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("DataModel.Table", saved.getString("type.number"));
		Map<?, ?> details = (Map<?, ?>) Json.toObject(saved.getString("details_tag"));
		assertEquals(2, ((List<?>) details.get("fields")).size());
		assertEquals("F4_ORDERS", ResourceUtil.getResource(id).getNumber());
	}

	/** The group ticked in the catalog of all resources limits the type selector's list to that group's types. */
	@Test
	void theTickedGroupLimitsTheTypesToChooseFrom() {
		FormView home = FormFixture.home();
		DynamicObject module = FormFixture.catalog("f4g_ap", CatalogType.Module,
				FormFixture.catalog("f4g_fi", CatalogType.System, FormFixture.catalog("f4g_erp", CatalogType.Industry, null)));
		// Opening the list with bill form "iscx_resource", instead of through a menu, gives the
		// catalog of all resources with its group checkboxes.
		ListShowParameter p = new ListShowParameter();
		p.setFormId("iscx_catalog_for_res_v3");
		p.setBillFormId("iscx_resource");
		home.showForm(p);
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		// The group checkboxes are group1 to group10; only a visible one captioned "数据抽取" is
		// ticked.
		for (int i = 1; i <= 10; i++) {
			if (list.isVisible("group" + i) && "数据抽取".equals(((FieldEdit) list.getControl("group" + i)).getText())) {
				list.getModel().setValue("group" + i, Boolean.TRUE);
			}
		}

		list.invokeOperation("select_type");
		List<String> types = FormFixture.numbers(list.getChild("iscx_resource_type_select"));
		// The empty check matters because allMatch is true for an empty list.
		assertFalse(types.isEmpty());
		assertTrue(types.stream().allMatch(t -> t.startsWith("DataExtract.")), types.toString());
	}

	/** Choosing a type with a system focused after a module passes no catalog on to the type selector. */
	@Test
	void aTypeChosenAfterLeavingAModuleHasNoCatalog() {
		FormView home = FormFixture.home();
		DynamicObject fi = FormFixture.catalog("f4c_fi", CatalogType.System, FormFixture.catalog("f4c_erp", CatalogType.Industry, null));
		DynamicObject module = FormFixture.catalog("f4c_ap", CatalogType.Module, fi);
		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		TreeView tree = list.getControl("treeviewap");
		tree.clickNode(module.getString("id"));
		list.invokeOperation("select_type");
		// The first selector is closed so that the second "select_type" opens a new one.
		list.getChild("iscx_resource_type_select").close();

		tree.clickNode(fi.getString("id"));
		list.invokeOperation("select_type");
		// With the System node focused, "NONE" is passed instead of the Module type kept from the
		// first choice.
		assertEquals("NONE", list.getChild("iscx_resource_type_select").getModel().getValue("catalog_type"));
	}
}
