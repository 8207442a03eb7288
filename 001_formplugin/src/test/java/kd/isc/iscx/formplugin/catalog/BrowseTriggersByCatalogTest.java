/*
 * Builds a scene holding two solution catalogs, each with one data-flow resource and one disabled
 * trigger on it. It then opens the trigger list from the run menu and checks that clicking a
 * solution shows only its own trigger, while clicking the scene shows both.
 */
package kd.isc.iscx.formplugin.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.platform.core.res.CatalogType;

/** F3: the trigger list of the run menu shows the triggers whose data flow lies under the catalog node clicked. */
class BrowseTriggersByCatalogTest {

	/**
	 * Saves just number, name, a disabled flag and the flow. That is enough for the trigger to
	 * appear in the list, with no event model or connector rows.
	 */
	private static void trigger(String number, DynamicObject flow) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		t.set("number", number);
		t.set("name", number);
		t.set("enable", "0");
		t.set("data_flow", flow);
		SaveServiceHelper.save(new DynamicObject[] { t });
	}

	@Test
	void clickingACatalogListsTheTriggersOfItsDataFlows() {
		FormView home = FormFixture.home();
		DynamicObject scene = FormFixture.catalog("f3scene", CatalogType.Scene, null);
		DynamicObject orders = FormFixture.catalog("f3orders", CatalogType.Solution, scene);
		DynamicObject bills = FormFixture.catalog("f3bills", CatalogType.Solution, scene);
		trigger("F3_ORDERS_DAILY", FormFixture.resource("F3_ORDERS_FLOW", "DataWeaver.DataFlow", orders));
		trigger("F3_BILLS_DAILY", FormFixture.resource("F3_BILLS_FLOW", "DataWeaver.DataFlow", bills));

		((TreeMenu) home.getControl("navigationbar")).treeMenuClick("iscx_run", "iscx_run_iscx_catalog_for_trigger_v3");
		FormView list = home.getChild("iscx_catalog_for_trigger_v3");
		// The trigger list shows no group panel.
		assertFalse(list.isVisible("flex_group"));
		List<String> all = FormFixture.numbers(list);
		assertTrue(all.containsAll(Arrays.asList("F3_ORDERS_DAILY", "F3_BILLS_DAILY")), all.toString());

		TreeView tree = list.getControl("treeviewap");
		// Tree nodes are addressed by the catalog id as a string.
		tree.clickNode(orders.getString("id"));
		assertEquals(Arrays.asList("F3_ORDERS_DAILY"), FormFixture.numbers(list));
		// Clicking the parent scene includes the triggers of flows in every solution under it, in
		// the order shown.
		tree.clickNode(scene.getString("id"));
		assertEquals(Arrays.asList("F3_ORDERS_DAILY", "F3_BILLS_DAILY"), FormFixture.numbers(list));
	}
}
