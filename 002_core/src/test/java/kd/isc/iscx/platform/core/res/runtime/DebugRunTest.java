/*
 * Runs a three-node API flow once, with a log handler attached to the inline script debugger's
 * logger, and checks where each record ended up. The handler records a value and the thread id
 * from each debugger log entry, so the test can check the script count and that every entry came
 * from the test's own thread, although the flow allows four threads. Each stream trace is then
 * loaded back as a fiber runtime, so the test can check that only one record failed to complete at
 * the filter.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

/**
 * C23 and C24: a debug stream ("#DEBUG_" in its number) runs in one thread whatever the flow's
 * threads, with breakpoints on its scripts; the trace of a record that a filter dropped shows the
 * filter's node stopped.
 */
class DebugRunTest {

	@Test
	void aDebugStreamRunsItsScriptsInOneThreadUnderTheDebugger() {
		StoreFixture.login();
		long model = LinkedDatabase.model("DataModel.Struct", "DBG_ROW", "code:string", "qty:int");
		long event = LinkedDatabase.resource("EventModel.API", "DBG_API", Map.of("data_model", LinkedDatabase.ref(model)));
		long filter = LinkedDatabase.resource("DataWeaver.DataFilter", "DBG_FILTER", Map.of("data_model", LinkedDatabase.ref(model),
				"script_tag", "$data.qty > 0"));
		// Node 1 is the event, node 2 is the filter and node 3 has no resource. With max_threads
		// at 4, the single-thread check below shows that the debug stream did not use the flow's
		// thread setting.
		long define = DataFlowFixture.define("DBG_T", event, new Object[0], Map.of("max_threads", 4), DataFlowFixture.node("1", event),
				DataFlowFixture.node("2", filter), DataFlowFixture.node("3", null));
		List<Map<String, Object>> records = new ArrayList<>();
		// The quantities run from 0 to 5, and only R0 fails $data.qty > 0. That gives five
		// completed records out of six pushed.
		for (int i = 0; i < 6; i++) {
			records.add(Map.of("code", "R" + i, "qty", i));
		}
		// the record DataFlowEngine.createDataStream(flow, records, "NODE_LINE") writes behind the licence check
		long id = ID.genLongId();
		Map<String, Object> stream = new LinkedHashMap<>();
		stream.put("id", id);
		// The trigger id is read back from the saved definition, so the stream points at the
		// trigger that define created.
		stream.put("data_flow_trigger", BusinessDataServiceHelper.loadSingle(define, "iscx_data_flow_define").get("data_flow_trigger_id"));
		stream.put("data_flow_def", define);
		stream.put("event_type", "EventModel.API");
		stream.put("state", "C");
		stream.put("execute_count", 0);
		stream.put("creator", 1L);
		stream.put("params_tag", Json.toString(records));
		// The stream is saved under a number built from its id and the NODE_LINE collector name.
		DataFlowFixture.save("iscx_data_stream", FiberUtil.buildNumber(id, LineCollector.NODE_LINE.name()), stream);

		List<Object> results = new ArrayList<>();
		Set<Long> threads = new HashSet<>();
		// publish is synchronized because it writes to a plain ArrayList and HashSet. If scripts
		// did run on several threads, the set would then hold several ids instead of the
		// collections being corrupted.
		Handler handler = new Handler() {
			@Override
			public synchronized void publish(LogRecord r) {
				// Parameter 2 of each debugger record is kept as it is; only the number of entries
				// is checked.
				results.add(r.getParameters()[2]);
				threads.add(r.getLongThreadID());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(InlineScriptDebuggerAction.class.getName());
		logger.addHandler(handler);
		Map<String, Object> state;
		// The handler is removed in finally, so a failing run does not leave it on the shared
		// logger.
		try {
			state = DataFlowHelper.execute(BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream"));
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		assertEquals(5, state.get("completed_count"));
		assertEquals(6, results.size());
		assertEquals(Set.of(Thread.currentThread().getId()), threads);

		List<String> stops = new ArrayList<>();
		// There is one trace per record, found by the stream id.
		for (DynamicObject trace : BusinessDataServiceHelper.load("iscx_data_stream_trace", "id", new QFilter[] { new QFilter("data_stream", "=", id) })) {
			FlowRuntime fiber = RuntimeUtil.loadTraceRuntime(trace.getLong("id"));
			assertEquals(Boolean.TRUE, DataFlowNodeExecutionSync.getTraceInfo(fiber, "1").get("is_start"));
			Object filtered = DataFlowNodeExecutionSync.getTraceInfo(fiber, "2").get("state");
			// Records that completed node 2 are skipped. For R0 this gives "stopped" at the filter
			// and a null state at the End, which it never reached.
			if (!"completed".equals(filtered)) {
				stops.add(filtered + " " + DataFlowNodeExecutionSync.getTraceInfo(fiber, "3").get("state"));
			}
		}
		assertEquals(List.of("stopped null"), stops);
	}
}
