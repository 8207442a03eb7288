/*
 * Drives the first DataFlowEventStarter that ServiceLoader finds, as the host's API layer does.
 * The test publishes an API event over a struct model with a required string code and a multiple
 * int tags, reads the trigger's parameters, and narrows caller values by them. Because
 * createDataStream is refused by the licence, the stream record is saved by hand and run with
 * executeDataStream in the calling thread. The state it returns must match what getDataFlowState
 * later reads.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C25: the host's API layer starts a data flow and waits for it: the trigger's parameters, the
 * stream (refused by the licence, so run from the record it would write), the run in the
 * caller's thread and the stored state.
 */
class DataFlowEventStarterTest {

	@Test
	void theParamsNarrowTheCallAndTheStreamRunsInTheCallersThread() {
		StoreFixture.login();
		// Throws NoSuchElementException if no implementation is registered.
		DataFlowEventStarter starter = ServiceLoader.load(DataFlowEventStarter.class).findFirst().orElseThrow();
		long model = LinkedDatabase.resource("DataModel.Struct", "ES_ROW", Map.of("fields", List.of(
				Map.of("field", "code", "data_type", "string", "is_required", true), Map.of("field", "tags", "data_type", "int", "is_multiple", true))));
		long event = LinkedDatabase.resource("EventModel.API", "ES_API", Map.of("data_model", LinkedDatabase.ref(model)));
		long define = DataFlowFixture.define("ES_T", event, new Object[0], Map.of(), DataFlowFixture.node("1", event), DataFlowFixture.node("2", null));
		// The definition record carries the id of the trigger created with it.
		long trigger = BusinessDataServiceHelper.loadSingle(define, "iscx_data_flow_define").getLong("data_flow_trigger_id");

		IscApiParam param = starter.getParam(trigger);
		List<String> fields = new ArrayList<>();
		Map<String, Object> params = new LinkedHashMap<>();
		for (IscApiParam.Field f : param.getFields()) {
			fields.add(f.getName());
			// code gets the number 7 and tags gets a list of strings, so narrowing has to convert
			// in both directions.
			params.put(f.getName(), f.narrow("code".equals(f.getName()) ? 7 : List.of("1", "2")));
		}
		// Fields come in the model's order.
		assertEquals(List.of("code", "tags"), fields);
		// narrow turns 7 into "7" for the string field and ["1", "2"] into [1, 2] for the multiple
		// int field.
		assertEquals(Map.of("code", "7", "tags", List.of(1, 2)), params);

		IscBizException refused = assertThrows(IscBizException.class, () -> starter.createDataStream(trigger, params));
		assertTrue(refused.getMessage().contains("许可"), refused.getMessage());
		// the record createDataStream writes behind the licence check
		Map<String, Object> stream = new LinkedHashMap<>();
		stream.put("data_flow_trigger", trigger);
		stream.put("data_flow_def", define);
		stream.put("event_type", "EventModel.API");
		stream.put("state", "C");
		stream.put("execute_count", 0);
		stream.put("creator", 1L);
		stream.put("params_tag", Json.toString(params));
		long id = DataFlowFixture.save("iscx_data_stream", "ES_S", stream);

		Map<String, Object> state = starter.executeDataStream(BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream"));
		// The last error is shown as the failure message if the state is not S.
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		assertEquals(1, state.get("total_count"));
		assertEquals(1, state.get("completed_count"));
		// Only the remaining keys must equal what getDataFlowState reads back from the record.
		state.remove("last_error");
		assertEquals(state, starter.getDataFlowState(BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream")));

		// A trigger saved without any definition has no parameters to give, so getParam fails.
		long unpublished = DataFlowFixture.save("iscx_data_flow_trigger", "ES_NONE", Map.of("enable", "1"));
		assertThrows(IscBizException.class, () -> starter.getParam(unpublished));
	}
}
