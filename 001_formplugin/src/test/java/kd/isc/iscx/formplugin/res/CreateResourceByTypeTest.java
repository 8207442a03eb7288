package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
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
		DynamicObject module = FormFixture.catalog("f4ap", CatalogType.Module,
				FormFixture.catalog("f4fi", CatalogType.System, FormFixture.catalog("f4erp", CatalogType.Industry, null)));
		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));

		list.invokeOperation("select_type");
		FormView selector = list.getChild("iscx_resource_type_select");
		assertEquals(CatalogType.Module.name(), selector.getModel().getValue("catalog_type"));
		BillList types = selector.getControl("billlistap");
		ListSelectedRowCollection rows = types.getCurrentListAllRowCollection();
		int table = -1;
		for (int i = 0; i < rows.size(); i++) {
			assertTrue(rows.get(i).getNumber().startsWith("DataModel."), rows.toString());
			table = "DataModel.Table".equals(rows.get(i).getNumber()) ? i : table;
		}
		types.selectRows(table, true);
		selector.invokeOperation("next");
		assertTrue(selector.isClosed());

		FormView editor = list.getChild("iscx_res_data_table");
		assertEquals(module.getLong("id"), editor.getFormModel().getDataEntity().getLong("catalog_id"));
		editor.getModel().setValue("number", "F4_ORDERS");
		editor.getModel().setValue("name", "F4 orders");
		for (String field : new String[] { "FID", "FBILLNO", "FBILLNO" }) {
			editor.invokeOperation("newentry");
			editor.getModel().setValue("field", field);
			editor.getModel().setValue("data_type", "string");
		}
		editor.invokeOperation("save");
		assertTrue(editor.getMessages().get(0).contains("FBILLNO"), editor.getMessages().toString());
		editor.invokeOperation("deleteentry");
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());

		assertTrue(FormFixture.numbers(list).contains("F4_ORDERS"));
		assertTrue(list.getMessages().contains("保存成功"), list.getMessages().toString());
		long id = (Long) ((Map<?, ?>) editor.getReturnData()).get("id");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("DataModel.Table", saved.getString("type.number"));
		Map<?, ?> details = (Map<?, ?>) Json.toObject(saved.getString("details_tag"));
		assertEquals(2, ((List<?>) details.get("fields")).size());
		assertEquals("F4_ORDERS", ResourceUtil.getResource(id).getNumber());
	}
}
