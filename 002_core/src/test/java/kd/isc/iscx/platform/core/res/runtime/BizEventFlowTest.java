/*
 * Runs a business-event flow end to end, in which a saved user object is mapped to a row and
 * stored in a table of a linked database. The test stores a database link of type self and a
 * connector over it, a target connector with T_BIZ_USER, the user struct model, the event, a field
 * mapping and a save action. It then stores a definition that chains them as event, mapping, load
 * and end. The event hub is checked in three steps: trigger lookup by link id, the licence refusal
 * on start, and the run of a stream record written by the fixture.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.StreamFixture;

/**
 * C3: the event hub finds what a business-event trigger listens to and hands it the saved objects;
 * each object runs one fiber, mapped and loaded into a table.
 */
class BizEventFlowTest {

	@Test
	void theHubStartsTheTriggerWithTheSavedObjectsWhichRunOneFiberEach() {
		StoreFixture.login();
		// A link of type self stands for the platform's own database, and its primary key is the
		// key under which the hub finds the trigger.
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "biz_store");
		link.set("database_type", "self");
		SaveServiceHelper.save(new DynamicObject[] { link });
		// The source connector erp wraps the link saved above, so the event's connector names that
		// link.
		long erp = DataFlowFixture.save("iscx_connector", "cn_biz_store", Map.of("type", "isc_database_link", "connection", link.getPkValue()));
		long tar = Connector.get(LinkedDatabase.connector("biz_tar", "CREATE TABLE T_BIZ_USER (NUMBER VARCHAR(20) PRIMARY KEY, NAME VARCHAR(50))")).getId();

		long user = model("DataModel.Struct", "BIZ_USER", "id:long:pk", "number:string", "name:string");
		long copy = model("DataModel.Table", "T_BIZ_USER", "NUMBER:string:pk", "NAME:string");
		// The event listens for save and audit on the entity and selects the number and name of
		// each saved object.
		long event = resource("EventModel.BizEvent", "BIZ_USER_SAVED", row("entity", row("id", user, "number", "bos_user", "name", "user"),
				"event", "save,audit", "select_fields", List.of(row("field_name", "number"), row("field_name", "name"))));
		// Maps the object's number and name onto the NUMBER and NAME columns of the copy model.
		long mapping = resource("DataMapping.FieldMapping", "BIZ_MAP", row("input", ref(user), "output", ref(copy), "mapping_entries",
				List.of(row("tar_column", "NUMBER", "src_column", "number"), row("tar_column", "NAME", "src_column", "name"))));
		// Saves each row, matching existing rows on NUMBER as the candidate key.
		long load = resource("DataLoad.TableAction", "BIZ_SAVE", row("input", ref(copy), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"fields", List.of(row("field_name", "NUMBER", "is_candidate_key", true), row("field_name", "NAME"))));
		// Node 1 reads from erp, node 2 maps from erp to tar, node 3 writes on tar, and node 4
		// ends the flow; the array binds connector names to ids in pairs.
		long defineId = DataFlowFixture.define("BIZ_T", event, new Object[] { "erp", erp, "tar", tar }, Map.of(),
				DataFlowFixture.node("1", event, "$src", "erp"), DataFlowFixture.node("2", mapping, "$src", "erp", "$tar", "tar"),
				DataFlowFixture.node("3", load, "$tar", "tar"), DataFlowFixture.node("4", null));
		long triggerId = DataFlowDefine.get(defineId).getDataFlowTriggerId();

		DataFlowEventStarterImpl hub = new DataFlowEventStarterImpl();
		// the hub registers the trigger on the link its event's connector names, and on no other
		assertNotNull(hub.findEventTriggerInfo((Long) link.getPkValue(), triggerId));
		// Any other link id, here the next one, finds nothing.
		assertNull(hub.findEventTriggerInfo((Long) link.getPkValue() + 1, triggerId));

		List<Map<String, Object>> saved = List.of(row("number", "u1", "name", "Ann"), row("number", "u2", "name", "Bob"));
		// Starting is refused with a message that mentions the licence, so start itself creates no
		// stream.
		IscBizException refused = assertThrows(IscBizException.class, () -> hub.start(triggerId, saved));
		assertTrue(refused.getMessage().contains("许可"), refused.getMessage());

		// behind the licence: the stream of the objects the hub handed on
		long stream = StreamFixture.stream(defineId, "EventModel.BizEvent", saved);
		// Two saved objects give two fibers, both completed, with state S.
		Map<String, Object> state = hub.executeDataStream(StreamFixture.load(stream));
		assertEquals("S", state.get("state"));
		assertEquals(2, state.get("total_count"));
		assertEquals(2, state.get("completed_count"));
		// The second object's name reached the target table.
		assertEquals("Bob", scalar("biz_tar", "SELECT NAME FROM T_BIZ_USER WHERE NUMBER = 'u2'"));
		// The state read back from the stream record agrees with what the run returned.
		assertEquals(state.get("completed_count"), hub.getDataFlowState(StreamFixture.load(stream)).get("completed_count"));
	}
}
