package kd.isc.iscx.formplugin.res.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.FormFixture;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F9: integration metadata of a module is imported as an entity data model, then imported again over it. */
class ImportMetadataAsDataModelTest {

	private static DynamicObject schema(DynamicObject source, String number, String type, String... props) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		s.set("number", number);
		s.set("full_name", number);
		s.set("name", number);
		s.set("type", type);
		s.set("group", source);
		for (int i = 0; i < props.length; i += 3) {
			DynamicObject p = s.getDynamicObjectCollection("prop_entryentity").addNew();
			p.set("prop_name", props[i]);
			p.set("prop_label", props[i]);
			p.set("data_type", props[i + 1]);
			p.set("data_schema", props[i + 2]);
			p.set("is_primary_key", "id".equals(props[i]));
		}
		SaveServiceHelper.save(new DynamicObject[] { s });
		return s;
	}

	@Test
	void importAnEntityThenOverwriteIt() {
		FormView home = FormFixture.home();
		DynamicObject system = FormFixture.catalog("f9fi", CatalogType.System, FormFixture.catalog("f9erp", CatalogType.Industry, null));
		DynamicObject module = FormFixture.catalog("f9ap", CatalogType.Module, system);
		DynamicObject source = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
		source.set("number", "f9src");
		SaveServiceHelper.save(new DynamicObject[] { source });
		DynamicObject status = schema(source, "f9_status", "ENUM");
		DynamicObject c = status.getDynamicObjectCollection("consts_entryentity").addNew();
		c.set("const_value", "A");
		c.set("const_label", "audited");
		SaveServiceHelper.save(new DynamicObject[] { status });
		DynamicObject meta = schema(source, "f9_order", "ENTITY", "id", "long", "", "billno", "varchar(30)", "",
				"status", "ENUM", "f9_status", "qty", "decimal(23,10)", "");
		DynamicObject op = meta.getDynamicObjectCollection("op_entryentity").addNew();
		op.set("op_number", "audit");
		op.set("op_label", "Audit");
		SaveServiceHelper.save(new DynamicObject[] { meta });

		TreeMenuUtil.openResourceList(home, "DataModel");
		FormView list = home.getChild("iscx_catalog_for_res_v3");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		list.invokeOperation("frommetadata");
		FormView dialog = list.getChild("iscx_import_meta2resource");
		assertEquals(module.getPkValue(), ((DynamicObject) dialog.getModel().getValue("catalog")).getPkValue());
		dialog.invokeOperation("btnok");
		assertTrue(dialog.getMessages().get(0).startsWith("必填项不允许为空"), dialog.getMessages().toString());
		dialog.getModel().setValue("import_metadata", meta.getPkValue());
		dialog.invokeOperation("btnok");
		assertTrue(dialog.isClosed(), dialog.getMessages().toString());

		FormView editor = list.getChild("iscx_res_data_entity");
		assertEquals("f9_order", editor.getModel().getValue("number"));
		assertEquals("f9_order（f9fi）", editor.getModel().getValue("name"));
		assertEquals(4, editor.getModel().getEntryRowCount("treeentryentity"));
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		long id = (Long) ((Map<?, ?>) editor.getReturnData()).get("id");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("DataModel.Entity", saved.getString("type.number"));
		assertEquals(module.getPkValue(), saved.getDynamicObject("catalog").getPkValue());
		Map<?, ?> details = (Map<?, ?>) Json.toObject(saved.getString("details_tag"));
		assertEquals("#{billno}", details.get("digest_format"));
		assertEquals("audit", ((Map<?, ?>) ((List<?>) details.get("operations")).get(0)).get("operation_number"));
		Map<?, ?> statusField = (Map<?, ?>) ((List<?>) details.get("fields")).get(2);
		assertEquals("audited", ((Map<?, ?>) statusField.get("enum_values")).get("A"));
		assertNotNull(ResourceUtil.getResource(id));

		meta.getDynamicObjectCollection("prop_entryentity").remove(3);
		SaveServiceHelper.save(new DynamicObject[] { meta });
		list.invokeOperation("frommetadata");
		dialog = list.getChild("iscx_import_meta2resource");
		dialog.getModel().setValue("import_metadata", meta.getPkValue());
		dialog.invokeOperation("btnok");
		assertTrue(dialog.getConfirmMessage().contains("f9_order"), dialog.getConfirmMessage());
		dialog.answerConfirm(MessageBoxResult.Yes);
		editor = list.getChild("iscx_res_data_entity");
		assertEquals(3, editor.getModel().getEntryRowCount("treeentryentity"));
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		details = (Map<?, ?>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
		assertEquals(3, ((List<?>) details.get("fields")).size());
	}
}
