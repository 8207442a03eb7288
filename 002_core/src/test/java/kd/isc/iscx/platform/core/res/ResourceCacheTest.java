/*
 * Verifies that ResourceUtil parses a stored resource into the class its type names and keeps the
 * parsed object. The same instance comes back by id or by number until the row is saved again. An
 * API event refers to a struct model by id, so the test can also check that changing the model
 * leaves the event's cached instance in place.
 */
package kd.isc.iscx.platform.core.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;

class ResourceCacheTest {

	@Test
	void aStoredResourceIsParsedByItsTypeKeptAndParsedAgainOnceItsRowChanges() {
		StoreFixture.login();
		DynamicObject model = save("CACHE_MODEL", "DataModel.Struct", struct("CACHE_MODEL", "a"));
		Map<String, Object> eventDetails = new LinkedHashMap<>();
		eventDetails.put("data_model", Collections.singletonMap("id", model.getPkValue()));
		DynamicObject eventRow = save("CACHE_EVENT", "EventModel.API", eventDetails);

		// Parsing the event resolves its data_model reference, which caches the model as well, so
		// the lookup by number returns the very object the event holds.
		ApiEvent event = ResourceUtil.getResource((Long) eventRow.getPkValue());
		AbstractDataModel params = event.getParams();
		assertEquals("CACHE_MODEL", params.getNumber());
		assertEquals(1, params.getDataType().fieldCount());
		assertSame(params, ResourceUtil.getResource("CACHE_MODEL"));
		assertSame(event, ResourceUtil.getResource((Long) eventRow.getPkValue()));

		// Saving the model with a second field changes its row, so the next lookup by id parses it
		// afresh and counts two fields. The event row is untouched, and its earlier instance comes
		// back.
		model.set("details_tag", struct("CACHE_MODEL", "a", "b"));
		SaveServiceHelper.save(new DynamicObject[] { model });
		AbstractDataModel changed = ResourceUtil.getResource((Long) model.getPkValue());
		assertNotSame(params, changed);
		assertEquals(2, changed.getDataType().fieldCount());
		assertSame(event, ResourceUtil.getResource((Long) eventRow.getPkValue()));
	}

	private static Map<String, Object> struct(String number, String... fields) {
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("field", number);
		details.put("data_type", "STRUCT");
		details.put("fields", Arrays.stream(fields).map(f -> Map.of("field", f, "label", f, "data_type", "string")).toList());
		return details;
	}

	/**
	 * details_tag is given the map itself rather than a JSON string; catalog and scope are fixed
	 * ids.
	 */
	private static DynamicObject save(String number, String type, Map<String, Object> details) {
		DynamicObject res = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
		res.set("number", number);
		res.set("name", number);
		res.set("type", type);
		res.set("catalog", 1L);
		res.set("scope", 1L);
		res.set("details_tag", details);
		SaveServiceHelper.save(new DynamicObject[] { res });
		return res;
	}
}
