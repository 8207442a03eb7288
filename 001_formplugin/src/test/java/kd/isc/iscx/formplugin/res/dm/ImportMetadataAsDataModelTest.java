/*
 * Seeds a data source, an ENUM metadata schema and an ENTITY schema that links to it, then imports
 * the entity from the DataModel list through the iscx_import_meta2resource dialog, saves the
 * entity editor it opens and checks the stored details. It then removes one property from the
 * schema, saves the schema and imports again. After the overwrite confirmation is answered, it
 * checks that the model stored under the same id went from 4 fields to 3.
 */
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
import kd.isc.iscx.formplugin.res.EditorFixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/** F9: integration metadata of a module is imported as an entity data model, then imported again over it. */
class ImportMetadataAsDataModelTest {

	/**
	 * Builds one property entry whose label equals its name; is_primary_key is true only for the
	 * property named id. An empty schema means no linked schema, while status passes f9_status to
	 * link the enum constants.
	 */
	private static Map<String, Object> prop(String name, String type, String schema) {
		return Map.of("prop_name", name, "prop_label", name, "data_type", type, "data_schema", schema, "is_primary_key", "id".equals(name));
	}

	@Test
	void importAnEntityThenOverwriteIt() {
		DynamicObject module = EditorFixture.module("f9");
		DynamicObject source = EditorFixture.row("isc_data_source", Map.of("number", "f9src"));
		EditorFixture.row("isc_metadata_schema", Map.of("number", "f9_status", "type", "ENUM", "group", source,
				"consts_entryentity", List.of(Map.of("const_value", "A", "const_label", "audited"))));
		DynamicObject meta = EditorFixture.row("isc_metadata_schema", Map.of("number", "f9_order", "full_name", "f9_order", "name", "f9_order", "type", "ENTITY",
				"group", source, "op_entryentity", List.of(Map.of("op_number", "audit", "op_label", "Audit")), "prop_entryentity",
				List.of(prop("id", "long", ""), prop("billno", "varchar(30)", ""), prop("status", "ENUM", "f9_status"), prop("qty", "decimal(23,10)", ""))));

		FormView list = EditorFixture.list("DataModel");
		((TreeView) list.getControl("treeviewap")).clickNode(module.getString("id"));
		list.invokeOperation("frommetadata");
		FormView dialog = list.getChild("iscx_import_meta2resource");
		assertEquals(module.getPkValue(), ((DynamicObject) dialog.getModel().getValue("catalog")).getPkValue());
		// The first OK is sent without import_metadata, so it must fail with the required-field
		// message and keep the dialog open.
		dialog.invokeOperation("btnok");
		assertTrue(dialog.getMessages().get(0).startsWith("必填项不允许为空"), dialog.getMessages().toString());
		dialog.getModel().setValue("import_metadata", meta.getPkValue());
		dialog.invokeOperation("btnok");
		assertTrue(dialog.isClosed(), dialog.getMessages().toString());

		FormView editor = list.getChild("iscx_res_data_entity");
		assertEquals("f9_order", editor.getModel().getValue("number"));
		// The expected name is the schema name followed by f9s in full-width parentheses, exactly
		// as written.
		assertEquals("f9_order（f9s）", editor.getModel().getValue("name"));
		// Four rows, one for each imported property: id, billno, status and qty.
		assertEquals(4, editor.getModel().getEntryRowCount("treeentryentity"));
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		long id = (Long) ((Map<?, ?>) editor.getReturnData()).get("id");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("DataModel.Entity", saved.getString("type.number"));
		assertEquals(module.getPkValue(), saved.getDynamicObject("catalog").getPkValue());
		Map<?, ?> details = (Map<?, ?>) Json.toObject(saved.getString("details_tag"));
		// The test never sets digest_format, so #{billno} comes from the import; note that it
		// names billno, not the key id.
		assertEquals("#{billno}", details.get("digest_format"));
		assertEquals("audit", ((Map<?, ?>) ((List<?>) details.get("operations")).get(0)).get("operation_number"));
		// Index 2 is status, whose linked schema's constants become enum_values, so A maps to
		// audited.
		Map<?, ?> statusField = (Map<?, ?>) ((List<?>) details.get("fields")).get(2);
		assertEquals("audited", ((Map<?, ?>) statusField.get("enum_values")).get("A"));
		assertNotNull(ResourceUtil.getResource(id));

		// Removes index 3, the qty property, so the next import yields 3 fields.
		meta.getDynamicObjectCollection("prop_entryentity").remove(3);
		SaveServiceHelper.save(new DynamicObject[] { meta });
		list.invokeOperation("frommetadata");
		dialog = list.getChild("iscx_import_meta2resource");
		dialog.getModel().setValue("import_metadata", meta.getPkValue());
		dialog.invokeOperation("btnok");
		// The model already exists from the first import, so the dialog asks for confirmation and
		// names it before overwriting.
		assertTrue(dialog.getConfirmMessage().contains("f9_order"), dialog.getConfirmMessage());
		dialog.answerConfirm(MessageBoxResult.Yes);
		editor = list.getChild("iscx_res_data_entity");
		assertEquals(3, editor.getModel().getEntryRowCount("treeentryentity"));
		editor.invokeOperation("save");
		assertTrue(editor.isClosed(), editor.getMessages().toString());
		// Details are reloaded by the first id, which shows that the overwrite updated the
		// existing resource rather than adding one.
		details = (Map<?, ?>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
		assertEquals(3, ((List<?>) details.get("fields")).size());
	}
}
