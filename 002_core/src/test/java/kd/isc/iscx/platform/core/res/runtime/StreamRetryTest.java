/*
 * Each test builds its own source and target databases. A first run fails because the target has
 * no T_RR table; the test then creates the table and runs the stream again. The first test runs
 * the stream as an engine job and waits until the automatic retry is scheduled but not running,
 * then retries through the data flow service. The second test changes the TS of a row already read
 * before executing again, and the third pushes three records into a batch insert whose target
 * already holds one of them. Outcomes are read from the target table, the stream's context_tag and
 * the stream log.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.StreamFixture;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;
import kd.isc.iscx.service.IscDataFlowService;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

/**
 * C7 (and C6 retry): a manual stream whose loads fail stops reading when its work area is taken by
 * the failed records; a retry resumes from the saved context, running the failed records again and
 * reading on after the rows already read, unless the source rows read have changed.
 */
class StreamRetryTest {
	/**
	 * The shared resources are the T_RR table model, a query reading every row in ID order, and a
	 * load that saves by ID.
	 */
	private static long query;
	private static long load;
	private static long table;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		table = model("DataModel.Table", "T_RR", "ID:long:pk", "NAME:string", "TS:datetime");
		query = resource("DataExtract.DataQuery", "RR_Q", row("input", ref(LinkedDatabase.EMPTY_QUERY_PARAMS), "output", ref(table), "ts_field", "TS",
				"result_fields", List.of(row("field_name", "ID"), row("field_name", "NAME"), row("field_name", "TS")),
				"order_by_fields", List.of(row("sort_field", "ID", "sort_mode", "ASC")), "filters", List.of()));
		load = resource("DataLoad.TableAction", "RR_SAVE", row("input", ref(table), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "NAME"), row("field_name", "TS"))));
	}

	/** Five source rows; the target database has no table yet, so every load fails. */
	private static long define(String name, int maxRetryTimes) {
		// The source rows get IDs 1 to 5 with names n1 to n5 and one fixed TS. A later change to a
		// row's TS therefore makes it differ from what was read.
		long src = Connector.get(LinkedDatabase.connector(name + "_src", "CREATE TABLE T_RR (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)",
				"INSERT INTO T_RR SELECT X, 'n' || X, TIMESTAMP '2024-01-01 00:00:00' FROM SYSTEM_RANGE(1, 5)")).getId();
		// The target connector gets no CREATE statement, so its database starts without T_RR.
		long tar = Connector.get(LinkedDatabase.connector(name + "_tar")).getId();
		long event = resource("EventModel.Manual", name + "_EVENT", row("data_provider", ref(query)));
		// work_area_size 3 lets three failed records fill the work area, which stops further
		// reading. max_retry_times is passed per test.
		return DataFlowFixture.define(name, event, new Object[] { "src", src, "tar", tar }, Map.of("work_area_size", 3, "max_retry_times", maxRetryTimes),
				DataFlowFixture.node("1", event, "$src", "src"), DataFlowFixture.node("2", load, "$tar", "tar"), DataFlowFixture.node("3", null));
	}

	/**
	 * Each statement runs on a new connection, which try-with-resources closes.
	 */
	private static void sql(String db, String sql) throws SQLException {
		try (Connection cn = DriverManager.getConnection(LinkedDatabase.url(db))) {
			cn.createStatement().execute(sql);
		}
	}

	@Test
	void aRetryRunsTheFailedRecordsAgainAndReadsOnFromTheSavedRow() throws SQLException {
		// max_retry_times 1 allows the automatic retry that the wait below looks for.
		long stream = StreamFixture.stream(define("rr_a", 1), "EventModel.Manual", Map.of());
		JobEngine.submit(new DataStreamJob(stream, "rr", 0, false));
		StreamFixture.await(() -> "F".equals(StreamFixture.load(stream).getString("state")), "the stream never failed");
		// the automatic retry waits for its interval, a minute
		StreamFixture.await(() -> JobEngine.getJobsWithOwnerId(stream).size() == 1 && !JobEngine.existsRunningJobWithOwnerId(stream),
				"no retry was scheduled");
		// total is 5, but the saved task list holds only three records, the size of the work area.
		Map<String, Object> context = Json.toObject(StreamFixture.load(stream).getString("context_tag"));
		assertEquals(5, context.get("total"));
		assertEquals(3, ((List<?>) context.get("task")).size());

		sql("rr_a_tar", "CREATE TABLE T_RR (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)");
		// The retry through the service starts while the automatic retry job is still waiting for
		// its interval.
		IscDataFlowService service = new IscDataFlowServiceImpl();
		assertTrue(service.retry(stream));
		StreamFixture.await(() -> "S".equals(service.getState(stream).get("state")), "the retried stream never succeeded");
		// All five rows arrive: the three failed records run again and the two unread rows are
		// read after them.
		assertEquals(5, ((Number) scalar("rr_a_tar", "SELECT COUNT(*) FROM T_RR")).intValue());
		assertEquals(5, service.getState(stream).get("total"));
		assertEquals(5, service.getState(stream).get("success"));
		// The count of 2 is the first run plus the service retry.
		assertEquals(2, StreamFixture.load(stream).getInt("execute_count"));
	}

	@Test
	void aRetryRefusesToReadOnWhenTheRowsReadHaveChanged() throws SQLException {
		// max_retry_times 0 schedules no automatic retry, so the test runs the stream
		// synchronously through DataFlowHelper.
		long stream = StreamFixture.stream(define("rr_b", 0), "EventModel.Manual", Map.of());
		assertEquals("F", DataFlowHelper.execute(StreamFixture.load(stream)).get("state"));

		// Row 1 was read in the first run, so changing its TS makes the saved read position
		// disagree with the source.
		sql("rr_b_src", "UPDATE T_RR SET TS = TIMESTAMP '2024-02-01 00:00:00' WHERE ID = 1");
		sql("rr_b_tar", "CREATE TABLE T_RR (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)");
		assertEquals("F", DataFlowHelper.execute(StreamFixture.load(stream)).get("state"));
		// the failed records ran again; no further row was read
		assertEquals(2, ((Number) scalar("rr_b_tar", "SELECT COUNT(*) FROM T_RR")).intValue());
		// The stream log's error text must contain the expected phrase. The full text is the
		// assertion message.
		DynamicObject log = BusinessDataServiceHelper.loadSingle("iscx_data_stream_log", new QFilter[] { new QFilter("data_stream", "=", stream) });
		assertTrue(log.getString("error_tag").contains("数据内容"), log.getString("error_tag"));
	}

	@Test
	void aRetriedBatchLoadRunsItsWaitingRecordsAndSkipsTheRowsFoundExisting() throws SQLException {
		// This target also starts without T_RR, so the first batch insert fails.
		long tar = Connector.get(LinkedDatabase.connector("rr_c_tar")).getId();
		long event = resource("EventModel.API", "RR_C_EVENT", row("data_model", ref(table)));
		// _INSERT with batch_size 3 and three pushed records gives one full batch.
		long insert = resource("DataLoad.TableAction", "RR_INSERT", row("input", ref(table), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_INSERT", "batch_size", 3,
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "NAME"))));
		Map<String, Object> node = DataFlowFixture.node("2", insert, "$tar", "tar");
		node.put("batch_mode", true);
		long define = DataFlowFixture.define("rr_c", event, new Object[] { "tar", tar }, Map.of(), DataFlowFixture.node("1", event), node,
				DataFlowFixture.node("3", null));
		long stream = StreamFixture.stream(define, "EventModel.API", List.of(Map.of("ID", 1L, "NAME", "a"), Map.of("ID", 2L, "NAME", "b"),
				Map.of("ID", 3L, "NAME", "c")));
		assertEquals("F", DataFlowHelper.execute(StreamFixture.load(stream)).get("state"));

		sql("rr_c_tar", "CREATE TABLE T_RR (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), TS TIMESTAMP)");
		// Row 2 exists before the retry, with NAME 'kept' and no TS.
		sql("rr_c_tar", "INSERT INTO T_RR (ID, NAME) VALUES (2, 'kept')");
		Map<String, Object> state = DataFlowHelper.execute(StreamFixture.load(stream));
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		assertEquals(3, state.get("completed_count"));
		// the load counts the row it found as omitted
		Map<String, Object> context = Json.toObject(StreamFixture.load(stream).getString("context_tag"));
		for (Object counter : (List<?>) context.get("counter")) {
			// Only the counter with id "2" shows an ommited count of 1; every other counter shows
			// 0.
			assertEquals("2".equals(((Map<?, ?>) counter).get("id")) ? 1 : 0, ((Map<?, ?>) counter).get("ommited"), String.valueOf(counter));
		}
		// Row 2 still reads 'kept', because the insert skipped it instead of overwriting it.
		assertEquals("a,kept,c", scalar("rr_c_tar", "SELECT LISTAGG(NAME, ',') WITHIN GROUP (ORDER BY ID) FROM T_RR"));
	}
}
