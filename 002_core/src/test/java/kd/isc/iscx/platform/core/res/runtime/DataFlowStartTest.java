/*
 * Publishes a minimal data flow, an API event joined straight to an end node, and checks both
 * sides of the licence. Starting by trigger number and enabling the definition are refused with
 * the licence-expired message, and no stream record is written. A stream record saved by hand is
 * then handed to retry and polled until the job engine has run it to state S. The class setup
 * stores the model, event, trigger and definition the tests share.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

/** A data flow from an API event straight to its end. */
class DataFlowStartTest {
	/**
	 * Id of the LIC_T trigger, used to count streams.
	 */
	private static long trigger;
	/**
	 * Id of the LIC_D definition published for the trigger.
	 */
	private static long define;

	@BeforeAll
	static void publishedFlow() {
		StoreFixture.login();
		long model = save("iscx_resource", "LIC_ROW", Map.of("type", "DataModel.Struct", "catalog", 1L, "details_tag",
				Map.of("field", "LIC_ROW", "data_type", "STRUCT", "fields", List.of(Map.of("field", "code", "label", "code", "data_type", "string")))));
		long event = save("iscx_resource", "LIC_EVENT", Map.of("type", "EventModel.API", "catalog", 1L, "details_tag", Map.of("data_model", Map.of("id", model))));
		trigger = save("iscx_data_flow_trigger", "LIC_T", Map.of("enable", "1"));
		Map<String, Object> diagram = Map.of("define", Map.of("nodes", List.of(
				Map.of("id", "1", "name", "start", "details", Map.of("resource", Map.of("id", event))),
				Map.of("id", "2", "name", "end", "type", "End", "details", Map.of())),
				"edges", List.of(Map.of("src_node_id", "1", "dst_node_id", "2"))));
		// Logs errors only and retries after an interval of 1.
		define = save("iscx_data_flow_define", "LIC_D", Map.of("data_flow_trigger", trigger, "log_level", "ERROR", "retry_interval", "1",
				"define_json_tag", Json.toString(Map.of("event", event, "connectors", Map.of(), "params", Map.of(), "diagram", diagram))));
	}

	@Test
	void whileTheLicenceIsRefusedNoStreamIsCreatedAndNoTriggerEnabled() {
		// The stream count before the call, to show that the refused start writes none.
		int streams = streams();
		// The service wraps the licence failure in a KDBizException whose cause is the
		// IscBizException.
		KDBizException refused = assertThrows(KDBizException.class, () -> new IscDataFlowServiceImpl().start("LIC_T", Map.of("code", "A")));
		assertInstanceOf(IscBizException.class, refused.getCause());
		assertEquals("集成云许可已过期。", refused.getCause().getMessage());
		assertEquals(streams, streams());

		DynamicObject row = BusinessDataServiceHelper.loadSingle(define, "iscx_data_flow_define");
		// Enabling the definition directly is refused with the same message, unwrapped.
		assertEquals("集成云许可已过期。", assertThrows(IscBizException.class, () -> DataFlowEngine.enable(row)).getMessage());
	}

	/** The stream record is the one the licence keeps the start from writing. */
	@Test
	void aRetriedStreamRunsOnTheJobEngineToTheEnd() throws InterruptedException {
		// Two parameter rows, so the run should count two successes.
		long stream = save("iscx_data_stream", "LIC_S", Map.of("data_flow_trigger", trigger, "data_flow_def", define, "event_type", "EventModel.API",
				"state", "C", "creator", 1L, "params_tag", Json.toString(List.of(Map.of("code", "A"), Map.of("code", "B")))));
		IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();
		// retry hands the stream to the job engine and returns before the run ends, so the state
		// is polled.
		assertTrue(service.retry(stream));
		// Waits up to 100 rounds of 50 ms, about five seconds, and stops early once the state is
		// S.
		for (int i = 0; i < 100 && !"S".equals(service.getState(stream).get("state")); i++) {
			Thread.sleep(50);
		}
		Map<String, Object> state = service.getState(stream);
		assertEquals("S", state.get("state"));
		// Both parameter rows succeeded.
		assertEquals(2, state.get("success"));
	}

	private static int streams() {
		// Loads only the id of each stream record of the shared trigger.
		return BusinessDataServiceHelper.load("iscx_data_stream", "id", new QFilter[] { new QFilter("data_flow_trigger", "=", trigger) }).length;
	}

	/**
	 * Sets number and name first, so values may override them, and returns the new primary key.
	 */
	private static long save(String entity, String number, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", number);
		o.set("name", number);
		values.forEach(o::set);
		return (Long) SaveServiceHelper.save(new DynamicObject[] { o })[0];
	}
}
