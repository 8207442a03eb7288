/*
 * Runs small data flows against the store and linked databases, and checks the outcome in three
 * places: the stream state, the stored trace or error-log fibers, and the target tables. The API
 * event and the DataCombInit step over a one-field struct are built once in resources(). loadFlow
 * builds a second shape, an API event into a table load on a named connector, with or without
 * batch mode. The retry test relies on the first run failing for lack of a target table, which it
 * then creates over JDBC before executing the same stream record again.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.DataFlowFixture.define;
import static kd.isc.iscx.platform.core.res.DataFlowFixture.node;
import static kd.isc.iscx.platform.core.res.DataFlowFixture.run;
import static kd.isc.iscx.platform.core.res.DataFlowFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;

/**
 * Records through the fibers of a stream: a split whose branches merge at the End, a node that
 * fails and runs again when the stream is retried, a batch node that waits for its batch.
 */
class FiberTaskFlowTest {
	private static long rowEvent;
	private static long combInit;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		long row = save("iscx_resource", "FT_ROW", Map.of("type", "DataModel.Struct", "details_tag",
				Map.of("fields", List.of(Map.of("field", "code", "data_type", "string")))));
		rowEvent = save("iscx_resource", "FT_EVENT", Map.of("type", "EventModel.API", "details_tag", Map.of("data_model", Map.of("id", row))));
		long comb = save("iscx_resource", "FT_COMB", Map.of("type", "DataModel.DataComb", "details_tag",
				Map.of("data_model", Map.of("id", row), "relations", List.of())));
		combInit = save("iscx_resource", "FT_INIT", Map.of("type", "DataWeaver.DataCombInit", "details_tag", Map.of("data_model", Map.of("id", comb))));
	}

	@Test
	void aRecordRunsEveryBranchAndCompletesOnceAtTheMerge() {
		// Edges 1-2 and 1-3 split the record and edges 2-4 and 3-4 join it again at node 4, the
		// End. Both branch nodes share one comb-init resource.
		long def = define("FT_SPLIT", rowEvent, new Object[0], Map.of(), List.of("1-2", "1-3", "2-4", "3-4"),
				node("1", rowEvent), node("2", combInit), node("3", combInit), node("4", null));
		Map<String, Object> state = run(def, "EventModel.API", List.of(Map.of("code", "A")));
		assertEquals("S", state.get("state"));
		// One pushed record gives a completed_count of 1, not 2, even though both branches reach
		// the End.
		assertEquals(1, state.get("completed_count"));

		DynamicObject trace = BusinessDataServiceHelper.loadSingle("iscx_data_stream_trace",
				new QFilter[] { new QFilter("data_stream", "=", state.get("id")) });
		FlowRuntime fiber = RuntimeUtil.loadTraceRuntime(trace.getLong("id"));
		// The trace's trans map holds one key for each edge taken, so all four must be present.
		assertEquals(Set.of("1-2", "1-3", "2-4", "3-4"), ((Map<?, ?>) fiber.getProperty("trans")).keySet());
		for (String node : List.of("1", "2", "3", "4")) {
			assertEquals("completed", DataFlowNodeExecutionSync.getTraceInfo(fiber, node).get("state"), node);
		}
	}

	@Test
	void aFailedNodeStaysSuspendedAndRunsAgainWhenTheStreamIsRetried() throws SQLException {
		// Without batch mode the connector's database has no FT_UNIT table, so the load at node 2
		// fails.
		long def = loadFlow("FT_UNIT", false);
		Map<String, Object> failed = run(def, "EventModel.API", List.of(Map.of("ID", 1L, "NAME", "kilo")));
		assertEquals("F", failed.get("state"));
		DynamicObject log = BusinessDataServiceHelper.loadSingle("iscx_data_stream_log",
				new QFilter[] { new QFilter("data_stream", "=", failed.get("id")) });
		assertEquals("2", log.getString("node"));
		// The failed fiber is rebuilt from the error log rather than from a trace.
		FlowRuntime fiber = RuntimeUtil.loadErrorLogRuntime(log.getLong("id"));
		assertEquals("failed", DataFlowNodeExecutionSync.getTraceInfo(fiber, "2").get("state"));

		// Creating the missing table over plain JDBC is what lets the retry succeed.
		try (Connection cn = DriverManager.getConnection(LinkedDatabase.url("FT_UNIT"))) {
			cn.createStatement().execute("CREATE TABLE FT_UNIT (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))");
		}
		// The same stream record is executed again. Only the suspended node 2 needs to run for the
		// record to complete.
		Map<String, Object> retried = DataFlowHelper.execute(BusinessDataServiceHelper.loadSingle(failed.get("id"), "iscx_data_stream"));
		assertEquals("S", retried.get("state"));
		assertEquals(1, retried.get("completed_count"));
		assertEquals("kilo", LinkedDatabase.scalar("FT_UNIT", "SELECT NAME FROM FT_UNIT WHERE ID = 1"));
	}

	@Test
	void aBatchNodeWaitsForItsBatchAndGoesOnWhenTheBatchWakesIt() {
		// In batch mode the table already exists. batch_size 2 with two records fills one batch.
		long def = loadFlow("FT_ITEM", true);
		Map<String, Object> state = run(def, "EventModel.API", List.of(Map.of("ID", 1L, "NAME", "a"), Map.of("ID", 2L, "NAME", "b")));
		assertEquals("S", state.get("state"));
		assertEquals(2, state.get("completed_count"));
		assertEquals(2, ((Number) LinkedDatabase.scalar("FT_ITEM", "SELECT COUNT(*) FROM FT_ITEM")).intValue());
	}

	/** An API event over the table, a load of its rows by ID into the database of that name, the End. */
	private static long loadFlow(String table, boolean batch) {
		// In batch mode the connector's database gets the table when it is created; otherwise it
		// has none.
		String cn = batch ? LinkedDatabase.connector(table, "CREATE TABLE " + table + " (ID BIGINT PRIMARY KEY, NAME VARCHAR(50))")
				: LinkedDatabase.connector(table);
		// The connector's primary key is looked up by the number that LinkedDatabase.connector
		// returns.
		Object connector = BusinessDataServiceHelper.loadSingle("iscx_connector", new QFilter[] { new QFilter("number", "=", cn) }).getPkValue();
		long model = LinkedDatabase.model("DataModel.Table", table, "ID:long:pk", "NAME:string");
		long event = save("iscx_resource", table + "_EVENT", Map.of("type", "EventModel.API", "details_tag", Map.of("data_model", Map.of("id", model))));
		// _SAVE keys on ID, the candidate key, in batches of two.
		long loader = LinkedDatabase.resource("DataLoad.TableAction", table + "_SAVE", Map.of("input", Map.of("id", model), "output", Map.of("id", LinkedDatabase.RESPONSE_OF_DATA_LOAD),
				"data_action", "_SAVE", "batch_size", 2, "fields", List.of(Map.of("field_name", "ID", "is_candidate_key", true), Map.of("field_name", "NAME"))));
		// The node binds $tar to the flow parameter "db". batch_mode is set on the returned map
		// afterwards, so that map must be mutable.
		Map<String, Object> load = node("2", loader, "$tar", "db");
		load.put("batch_mode", batch);
		// The flow parameter "db" carries the connector id that node 2 loads into.
		return define(table, event, new Object[] { "db", connector }, Map.of(), node("1", event), load, node("3", null));
	}
}
