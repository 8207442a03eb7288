/*
 * Tests opening, changing, copying and saving resources from the resource list, and the rules that
 * depend on which tenant owns a resource. Resources are made by the static helpers table, module
 * and list, which DeleteResourcesAndExtensionsTest also uses. A number hyperlink opens the type's
 * editor in EDIT or VIEW status, depending on whether the current tenant may change or extend the
 * resource. "copy_model" opens an ADDNEW copy. A table of another tenant gets an extension record
 * kept apart from its details. New editors keep only a catalog of their kind and refuse a
 * duplicate number in the scope, and an event used by an enabled trigger is changed only after the
 * trigger is disabled.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.content.DataFlowResourceOpener;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F5: a resource opens from the list in its editor, is changed, copied and saved; one owned by another tenant is extended; one used by enabled triggers is changed once they are disabled. */
class OpenCopySaveResourceTest {

	/** A table resource of the tenant with the fields, saved in the module. */
	static DynamicObject table(String number, DynamicObject module, String tenant, String... fields) {
		// Field ids are the number plus the position, e.g. F5_ORDERS0 and F5_ORDERS1; fields[0]
		// becomes digest_format, so at least one field must be given or an
		// ArrayIndexOutOfBoundsException follows.
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			Map<String, Object> f = new HashMap<>();
			f.put("id", number + i);
			f.put("field", fields[i]);
			f.put("data_type", "string");
			list.add(f);
		}
		Map<String, Object> details = new HashMap<>();
		details.put("id", number);
		details.put("data_type", "STRUCT");
		details.put("digest_format", fields[0]);
		details.put("fields", list);
		DynamicObject r = FormFixture.resource(number, "DataModel.Table", module);
		// The scope is the module's parent System catalog, and duplicate numbers are checked
		// within that scope, which is why the duplicate message names "f5dfi".
		r.set("scope", module.get("parent"));
		r.set("details_tag", Json.toString(details));
		// dev_tenant decides ownership; the signed-in tenant is "tenant_a", as the ext_tenant
		// asserted later shows, so "tenant_b" marks another tenant's resource.
		r.set("dev_tenant", tenant);
		// Starting at version 1 lets the first save be seen as version 2.
		r.set("version", 1);
		SaveServiceHelper.save(new DynamicObject[] { r });
		return r;
	}

	static DynamicObject module(String prefix) {
		return FormFixture.catalog(prefix + "ap", CatalogType.Module,
				FormFixture.catalog(prefix + "fi", CatalogType.System, FormFixture.catalog(prefix + "erp", CatalogType.Industry, null)));
	}

	/** The resource list of data models, showing the module. */
	static FormView list(DynamicObject module) {
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		return list;
	}

	/**
	 * A row index is the number's position in the list's numbers.
	 */
	private static int row(FormView list, String number) {
		return FormFixture.numbers(list).indexOf(number);
	}

	private static List<Object> fieldNames(FormView editor) {
		List<Object> names = new ArrayList<>();
		for (DynamicObject f : editor.getModel().getEntryEntity("fields")) {
			names.add(f.get("field"));
		}
		return names;
	}

	@Test
	void openChangeAndSaveThenCopyFromTheList() {
		DynamicObject module = module("f5a");
		DynamicObject orders = table("F5_ORDERS", module, "tenant_a", "FID", "FBILLNO");
		FormView list = list(module);
		BillList rows = list.getControl("billlistap");

		// Clicking a number hyperlink opens the resource in EDIT status in its type's editor.
		rows.clickHyperLink("number", row(list, "F5_ORDERS"));
		FormView editor = list.getChild("iscx_res_data_table");
		assertEquals(OperationStatus.EDIT, editor.getFormShowParameter().getStatus());
		assertEquals(List.of("FID", "FBILLNO"), fieldNames(editor));
		editor.getModel().setValue("name", "F5 sales orders");
		editor.invokeOperation("newentry");
		editor.getModel().setValue("field", "FDATE");
		editor.getModel().setValue("data_type", "date");
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		assertTrue(list.getMessages().contains("保存成功"), list.getMessages().toString());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(orders.getPkValue(), "iscx_resource");
		assertEquals("F5 sales orders", saved.getString("name"));
		// Saving bumps the version from 1 to 2.
		assertEquals(2, saved.getInt("version"));
		assertTrue(saved.getString("details_tag").contains("FDATE"));

		rows.selectRows(row(list, "F5_ORDERS"), true);
		// "copy_model" copies the selected row into a new editor in ADDNEW status, its name
		// suffixed with "（复制）" and its fields carried over.
		list.invokeOperation("copy_model");
		FormView copy = list.getChild("iscx_res_data_table");
		assertEquals(OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
		assertEquals("F5 sales orders（复制）", copy.getModel().getValue("name"));
		assertEquals(List.of("FID", "FBILLNO", "FDATE"), fieldNames(copy));
		copy.getModel().setValue("number", "F5_ORDERS_COPY");
		copy.invokeOperation("save");
		assertTrue(copy.isClosed(), copy.getMessages().toString());
		long id = (Long) ((Map<?, ?>) copy.getReturnData()).get("id");
		// The copy gets its own id but keeps the module as its catalog.
		assertNotEquals(orders.getLong("id"), id);
		assertTrue(FormFixture.numbers(list).contains("F5_ORDERS_COPY"));
		DynamicObject copied = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertTrue(copied.getString("details_tag").contains("FDATE"));
		assertEquals(module.getLong("id"), copied.getLong("catalog_id"));

		// the resource's own form shows its details in the editor
		BillShowParameter bill = new BillShowParameter();
		// The resource's own record form opens the editor through "view_details", passing the id
		// as a custom parameter.
		bill.setFormId("iscx_resource");
		bill.setPkId(id);
		list.showForm(bill);
		FormView record = list.getChild("iscx_resource");
		record.invokeOperation("view_details");
		assertEquals(id, record.getChild("iscx_res_data_table").getFormShowParameter().getCustomParam("id"));
		assertEquals("修改 - 数据表", record.getChild("iscx_res_data_table").getFormShowParameter().getCaption());
	}

	@Test
	void aResourceOfAnotherTenantIsExtendedAndItsExtensionIsKeptApart() {
		DynamicObject module = module("f5b");
		DynamicObject customers = table("F5_CUSTOMERS", module, "tenant_b", "FID");
		FormView list = list(module);

		((BillList) list.getControl("billlistap")).clickHyperLink("number", row(list, "F5_CUSTOMERS"));
		FormView editor = list.getChild("iscx_res_data_table");
		// The owner is "tenant_b", so the owner's header fields are disabled and only new entries
		// can be added.
		assertFalse(editor.isEnabled("name"));
		assertFalse(editor.isEnabled("remark"));
		editor.invokeOperation("newentry");
		editor.getModel().setValue("field", "FLEVEL");
		editor.getModel().setValue("data_type", "string");
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());

		// The added field goes to the extension record, which shares the resource's pk, not to the
		// owner's details_tag.
		DynamicObject ext = BusinessDataServiceHelper.loadSingle(customers.getPkValue(), "iscx_resource_ext");
		assertTrue(ext.getBoolean("is_extended"));
		assertEquals("tenant_a", ext.getString("ext_tenant"));
		assertTrue(ext.getString("extensions_tag").contains("FLEVEL"), ext.getString("extensions_tag"));
		DynamicObject res = BusinessDataServiceHelper.loadSingle(customers.getPkValue(), "iscx_resource");
		assertFalse(res.getString("details_tag").contains("FLEVEL"));

		// the extension is shown merged; another tenant may not change it
		((BillList) list.getControl("billlistap")).clickHyperLink("number", row(list, "F5_CUSTOMERS"));
		assertEquals(List.of("FID", "FLEVEL"), fieldNames(list.getChild("iscx_res_data_table")));
		// The request context is switched to "tenant_c" before saving the editor just opened, so
		// the save is refused with a message naming the extending tenant.
		RequestContext.set(new RequestContext(2L, "guest", "tenant_c"));
		FormView other = list.getChild("iscx_res_data_table");
		other.invokeOperation("save");
		assertFalse(other.isClosed());
		assertTrue(other.getMessages().contains("资源是在环境（tenant_a）中扩展的，在当前环境不允许修改/扩展。"), other.getMessages().toString());
	}

	@Test
	void aResourceOfAnotherTenantThatCannotBeExtendedIsOnlyViewed() {
		DynamicObject module = module("f5c");
		// A script function of "tenant_b" cannot be extended, so it opens in VIEW status with a
		// caption starting "查看".
		DynamicObject fn = FormFixture.resource("F5_FN", "Function.ScriptFunction", module);
		fn.set("dev_tenant", "tenant_b");
		SaveServiceHelper.save(new DynamicObject[] { fn });
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, "Function");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));

		((BillList) list.getControl("billlistap")).clickHyperLink("number", row(list, "F5_FN"));
		FormView viewer = list.getChild("iscx_res_fn_script");
		assertEquals(OperationStatus.VIEW, viewer.getFormShowParameter().getStatus());
		assertTrue(viewer.getFormShowParameter().getCaption().startsWith("查看"), viewer.getFormShowParameter().getCaption());

		// the base platform opens resources through the opener registered for it; from a read-only page it stays read-only
		ServiceLoader.load(DataFlowResourceOpener.class).iterator().next().openResourceEditor(fn.getLong("id"), viewer.getPlugins().get(0));
		assertEquals(OperationStatus.VIEW, viewer.getChild("iscx_res_fn_script").getFormShowParameter().getStatus());
	}

	/**
	 * The catalog id is passed as the "catalog" custom parameter, as the resource list does.
	 */
	private static FormView newEditor(String formId, DynamicObject catalog) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCustomParam("catalog", catalog.getLong("id"));
		FormView home = FormFixture.home();
		home.showForm(p);
		return home.getChild(formId);
	}

	@Test
	void aNewResourceKeepsOnlyACatalogOfItsKindAndANumberUniqueInItsScope() {
		DynamicObject module = module("f5d");
		table("F5_DUP", module, "tenant_a", "FID");
		DynamicObject plan = FormFixture.catalog("f5plan", CatalogType.Solution, FormFixture.catalog("f5scene", CatalogType.Scene, null));
		// A table editor drops a Solution catalog, leaving catalog null, while a function editor
		// keeps it.
		assertNull(newEditor("iscx_res_data_table", plan).getModel().getValue("catalog"));

		FormView fn = newEditor("iscx_res_fn_script", plan);
		assertEquals(plan.getPkValue(), ((DynamicObject) fn.getModel().getValue("catalog")).getPkValue());
		fn.getModel().setValue("name", "F5 greeting");
		// Setting the name fills the number with ResourceUtil.genateNumber of that name.
		assertEquals(ResourceUtil.genateNumber("F5 greeting"), fn.getModel().getValue("number"));

		FormView editor = newEditor("iscx_res_data_table", module);
		editor.getModel().setValue("number", "F5_DUP");
		editor.getModel().setValue("name", "F5 duplicate");
		editor.getModel().setValue("digest_format", "FID");
		editor.invokeOperation("newentry");
		editor.getModel().setValue("field", "FID");
		editor.getModel().setValue("data_type", "long");
		editor.invokeOperation("save");
		assertFalse(editor.isClosed());
		// F5_DUP already exists in scope "f5dfi", so the save is refused and the editor stays
		// open; the refusal is the last message.
		assertEquals("在“f5dfi”内已存在编码为（F5_DUP）的同类资源。", editor.getMessages().get(editor.getMessages().size() - 1));
	}

	@Test
	void changingAnEventUsedByAnEnabledTriggerFirstDisablesTheTrigger() {
		DynamicObject module = module("f5e");
		DynamicObject event = FormFixture.resource("F5_EVENT", "EventModel.Manual", module);
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		trigger.set("number", "F5_TRIGGER");
		// enable is stored as the string "1" and becomes "0" once disabled.
		trigger.set("enable", "1");
		trigger.set("event_model", event);
		SaveServiceHelper.save(new DynamicObject[] { trigger });
		FormView home = FormFixture.home();
		TreeMenuUtil.openResourceList(home, "EventModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		((BillList) list.getControl("billlistap")).clickHyperLink("number", row(list, "F5_EVENT"));
		FormView editor = list.getChild("iscx_res_event_manual");

		// "modify" asks to disable the enabled trigger first; No keeps it enabled, and Yes
		// disables it, reports "禁用成功" and leaves no confirmation pending.
		editor.invokeOperation("modify");
		assertTrue(editor.getConfirmMessage().startsWith("当前资源存在启用的启动方案"), editor.getConfirmMessage());
		editor.answerConfirm(MessageBoxResult.No);
		assertEquals("1", BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "iscx_data_flow_trigger").getString("enable"));
		editor.invokeOperation("modify");
		editor.answerConfirm(MessageBoxResult.Yes);
		assertEquals("0", BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "iscx_data_flow_trigger").getString("enable"));
		assertTrue(editor.getMessages().contains("禁用成功"), editor.getMessages().toString());
		assertNull(editor.getConfirmMessage());
	}
}
