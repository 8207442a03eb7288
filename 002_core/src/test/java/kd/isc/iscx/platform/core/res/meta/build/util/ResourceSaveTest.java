/*
 * Creates a script mapping through ResEditorUtil.createResource and reloads it to check the stored
 * columns. It then renames the resource through updateResource with new details and checks what
 * changed. login() runs once before any test.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * A resource created and then updated through the editors' save: type, scope, details, the
 * models it names, its dependencies and its version are stored.
 */
class ResourceSaveTest {

	@BeforeAll
	static void login() {
		StoreFixture.login();
	}

	@Test
	void aResourceIsCreatedThenUpdated() {
		DynamicObject common = StoreFixture.commonCatalog();
		Map<String, Object> details = new HashMap<>();
		// toMap turns the loaded row into a reference map. Under "output", it is what the save
		// turns into output_data_model and into the single res_depends row checked below.
		details.put("output", ResEditorUtil.toMap(BusinessDataServiceHelper.loadSingle(LinkedDatabase.RESPONSE_OF_DATA_LOAD, "iscx_resource")));
		long id = ResEditorUtil.createResource("DataMapping.ScriptMapping", "SM_SAVE", "save", "", common, details);

		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("DataMapping.ScriptMapping", res.getString("type.id"));
		assertEquals(common.getPkValue(), res.get("scope_id"));
		assertEquals(1, res.getInt("version"));
		assertEquals(LinkedDatabase.RESPONSE_OF_DATA_LOAD, res.getLong("output_data_model"));
		assertEquals(1, res.getDynamicObjectCollection("res_depends").size());
		assertEquals("tenant_a", res.getString("dev_tenant"));

		// Clearing the map drops the output reference. After the update, output_data_model is
		// expected to fall to 0, the dependency list to be empty, and the version to go from 1 to
		// 2.
		details.clear();
		details.put("script", "tar.x = 1");
		ResEditorUtil.updateResource(res, "SM_SAVED", "saved", "r", common, details);
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		assertEquals("SM_SAVED", saved.getString("number"));
		assertEquals(2, saved.getInt("version"));
		assertEquals(0L, saved.getLong("output_data_model"));
		assertTrue(saved.getDynamicObjectCollection("res_depends").isEmpty());
		// The new details are expected to round-trip through JSON in details_tag.
		assertEquals(details, Json.toObject(saved.getString("details_tag")));
	}
}
