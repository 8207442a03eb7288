/*
 * Exercises resource extensions end to end. One tenant saves a field mapping and runs it. A second
 * tenant edits a copy of the details and stores the change through ResEditorUtil.extendsResource.
 * The first tenant then runs the mapping again and gets the merged result. The second test calls
 * ResourceUtil.getMergedDetails directly on unsaved rows to show which extensions it rejects.
 */
package kd.isc.iscx.platform.core.res;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.service.IscDataTransferServiceImpl;

/**
 * C27: another tenant extends a field mapping; only the difference is stored, and the runtime
 * runs the details with the extension laid over them (rows matched by id, "#deleted" ones gone).
 */
class ResourceExtensionTest {

	@SuppressWarnings("unchecked")
	@Test
	void anExtensionStoresItsDiffAndTheMappingRunsTheMergedDetails() {
		StoreFixture.login();
		String cn = LinkedDatabase.connector("ext_db");
		long in = model("DataModel.Struct", "EXT_IN", "code:string", "qty:int", "amount:int");
		long out = model("DataModel.Struct", "EXT_OUT", "code:string", "qty:int", "note:string", "tag:string");
		// e1 and e2 copy code and qty, and e3 fills note with a fixed x. With src code A, qty 1,
		// amount 9, the output is code A, qty 1, note x; amount has no entry and is dropped.
		List<Map<String, Object>> entries = List.of(row("id", "e1", "tar_column", "code", "src_column", "code"),
				row("id", "e2", "tar_column", "qty", "src_column", "qty"), row("id", "e3", "tar_column", "note", "fixed_value", "x"));
		long id = resource("DataMapping.FieldMapping", "EXT_FM", row("input", ref(in), "output", ref(out), "mapping_entries", entries));
		Map<String, Object> src = row("code", "A", "qty", 1, "amount", 9);
		assertEquals(row("code", "A", "qty", 1, "note", "x"), new IscDataTransferServiceImpl().mapping(src, id, cn, cn));

		RequestContext.set(new RequestContext(1L, "admin", "tenant_b"));
		try {
			Map<String, Object> original = (Map<String, Object>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
			// The JSON round trip gives a deep copy, so the edits below leave original intact for
			// the diff that extendsResource computes.
			Map<String, Object> edited = (Map<String, Object>) Json.toObject(Json.toString(original));
			List<Map<String, Object>> rows = (List<Map<String, Object>>) edited.get("mapping_entries");
			rows.get(1).put("src_column", "amount");
			rows.remove(2);
			// The added row carries its identity under key, not id, yet the diff below expects it
			// as e4.
			rows.add(row("key", "e4", "tar_column", "tag", "fixed_value", "B"));
			ResEditorUtil.extendsResource(BusinessDataServiceHelper.loadSingle(id, "iscx_resource_ext"), edited, original);
		} finally {
			// Switches back to tenant_a even if extending fails, so the later mapping call runs as
			// the base tenant.
			StoreFixture.login();
		}
		DynamicObject ext = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_ext");
		assertEquals("tenant_b", ext.getString("ext_tenant"));
		List<String> diff = new ArrayList<>();
		for (Map<String, Object> r : (List<Map<String, Object>>) ((Map<String, Object>) Json.toObject(ext.getString("extensions_tag"))).get("mapping_entries")) {
			diff.add(r.get("id") + ":" + r.keySet().size() + (r.containsKey("#deleted") ? ":deleted" : ""));
		}
		// Each entry is the id, the key count and a deleted mark. e2 holds only its id and the
		// changed src_column; e4 is the new row with four keys; e3 is a removal with four keys.
		// Changed rows come first, then added, then deleted.
		assertEquals(List.of("e2:2", "e4:4", "e3:4:deleted"), diff);
		// Merged run: e2 now reads amount, so qty is 9. e3 is gone, so there is no note. e4 adds
		// tag B.
		assertEquals(row("code", "A", "qty", 9, "tag", "B"), new IscDataTransferServiceImpl().mapping(src, id, cn, cn));
	}

	@Test
	void anExtensionMustMatchTheShapeOfTheDetailsAndItsRowsNeedDistinctIds() {
		// Rejected in turn: a string in the details overlaid by a map, an extension row with no id
		// where the details rows have ids, and two extension rows sharing id 1.
		assertThrows(IscBizException.class, () -> merged("{\"a\":\"x\"}", "{\"a\":{\"b\":1}}"));
		assertThrows(IscBizException.class, () -> merged("{\"a\":[{\"id\":\"1\"}]}", "{\"a\":[{\"v\":1}]}"));
		assertThrows(IscBizException.class, () -> merged("{\"a\":[]}", "{\"a\":[{\"id\":\"1\"},{\"id\":\"1\"}]}"));
	}

	private static Map<String, Object> merged(String details, String extensions) {
		DynamicObject res = BusinessDataServiceHelper.newDynamicObject("iscx_resource_rtm");
		res.set("details_tag", details);
		res.set("extensions_tag", extensions);
		return ResourceUtil.getMergedDetails(res);
	}
}
