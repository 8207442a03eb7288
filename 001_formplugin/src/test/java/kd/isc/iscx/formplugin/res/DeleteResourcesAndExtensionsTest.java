/*
 * Tests deleting resources from the data model list and removing a tenant's extension from the
 * list of extensions. The module and table resources come from OpenCopySaveResourceTest's helpers,
 * with tables owned by "tenant_a" or "tenant_b". The select helper maps resource numbers to row
 * positions in the list before an operation runs on them.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.formplugin.FlowFixture;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F6: resources are deleted from the list, preset ones refused; an extension is removed from the list of extensions. */
class DeleteResourcesAndExtensionsTest {

	/**
	 * Clears the selection first so that rows picked for an earlier operation are not deleted
	 * again; each row index is the number's position in FormFixture.numbers.
	 */
	private static void select(FormView list, String... numbers) {
		BillList rows = list.getControl("billlistap");
		rows.clearSelection();
		for (String n : numbers) {
			rows.selectRows(FormFixture.numbers(list).indexOf(n), true);
		}
	}

	@Test
	void deletingAPresetResourceIsRefusedForTheWholeSelection() {
		DynamicObject module = OpenCopySaveResourceTest.module("f6a");
		OpenCopySaveResourceTest.table("F6_OLD", module, "tenant_a", "FID");
		OpenCopySaveResourceTest.table("F6_OBSOLETE", module, "tenant_a", "FID");
		FormView list = OpenCopySaveResourceTest.list(module);

		select(list, "F6_OLD");
		list.invokeOperation("delete");
		// After F6_OLD is deleted, only F6_OBSOLETE is left in the module.
		assertEquals(List.of("F6_OBSOLETE"), FormFixture.numbers(list));

		((TreeView) list.getControl("treeviewap")).clickNode("$root");
		select(list, "F6_OBSOLETE", "EMPTY_QUERY_PARAMS");
		list.invokeOperation("delete");
		// One preset row refuses the delete for the whole selection: F6_OBSOLETE survives as well.
		assertTrue(list.getMessages().contains("预置数据不能删除"), list.getMessages().toString());
		assertTrue(FormFixture.numbers(list).containsAll(List.of("F6_OBSOLETE", "EMPTY_QUERY_PARAMS")));
		assertNotNull(ResourceUtil.getResource("EMPTY_QUERY_PARAMS"));
	}

	@Test
	void removingAnExtensionLeavesTheResourceAsItsOwnerMadeIt() {
		DynamicObject module = OpenCopySaveResourceTest.module("f6b");
		DynamicObject res = OpenCopySaveResourceTest.table("F6_VENDORS", module, "tenant_b", "FID");
		// The extension record shares the primary key of the resource it extends.
		DynamicObject ext = BusinessDataServiceHelper.loadSingle(res.getPkValue(), "iscx_resource_ext");
		// The extension adds field FRANK for "tenant_a" and a dependency on the preset resource,
		// so that the later assertions can see all three undone.
		ext.set("extensions_tag", "{\"fields\":[{\"id\":\"x1\",\"field\":\"FRANK\",\"data_type\":\"string\"}]}");
		ext.set("is_extended", Boolean.TRUE);
		ext.set("ext_tenant", "tenant_a");
		DynamicObjectCollection depends = ext.getDynamicObjectCollection("res_depends");
		depends.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(FlowFixture.EMPTY_QUERY_PARAMS, "iscx_resource"));
		SaveServiceHelper.save(new DynamicObject[] { ext });
		// Details read through ResourceUtil merge in the extension, hence FRANK shows here.
		assertTrue(ResourceUtil.getDetailsByResId(res.getLong("id")).toString().contains("FRANK"));

		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_list");
		p.setBillFormId("iscx_resource_ext");
		FormView home = FormFixture.home();
		home.showForm(p);
		FormView list = home.getChild("bos_list");
		select(list, "F6_VENDORS");
		// "deleteext" runs on the list of "iscx_resource_ext" records, not on the resource list.
		list.invokeOperation("deleteext");
		assertTrue(list.getMessages().contains("删除成功。"), list.getMessages().toString());

		ext = BusinessDataServiceHelper.loadSingle(res.getPkValue(), "iscx_resource_ext");
		// Removing the extension clears the flag, the tag and the dependencies.
		assertFalse(ext.getBoolean("is_extended"));
		assertNull(ext.get("extensions_tag"));
		assertTrue(ext.getDynamicObjectCollection("res_depends").isEmpty());
		assertFalse(ResourceUtil.getDetailsByResId(res.getLong("id")).toString().contains("FRANK"));
		// The owner's details_tag still holds FID, so only the extension was dropped.
		assertTrue(BusinessDataServiceHelper.loadSingle(res.getPkValue(), "iscx_resource").getString("details_tag").contains("FID"));
	}
}
