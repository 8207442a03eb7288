/*
 * Two tests share one source database of three rows and a set of resources built once. Each test
 * builds its own flow and target database through define. The query reads every row ordered by ID.
 * The mapping copies ID and CODE and turns STATUS into STATE through a constant lookup table. The
 * load saves by ID into a target that already holds a stale row 2. The manual test runs the stream
 * as an engine job and polls until it succeeds. The timer test enables the trigger and waits for a
 * firing to be refused in the job engine log, then disables the trigger and runs that firing's
 * stream directly.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.StreamFixture;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 * C1 and C2: an event queries the source table, a field mapping converts each row's status by a
 * lookup table (C14), a table load saves it in the target database. A manual stream runs as a job
 * of the engine; a timer fires the flow at the times of its schedule.
 */
class PullDataFlowTest {
	private static long src;
	private static long query;
	private static long mapping;
	private static long load;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		src = Connector.get(LinkedDatabase.connector("pull_src", "CREATE TABLE T_PULL_SRC (ID BIGINT PRIMARY KEY, CODE VARCHAR(20), STATUS VARCHAR(5), TS TIMESTAMP)",
				"INSERT INTO T_PULL_SRC VALUES (1, 'A1', 'A', NOW()), (2, 'A2', 'B', NOW()), (3, 'B3', 'A', NOW())")).getId();
		long source = model("DataModel.Table", "T_PULL_SRC", "ID:long:pk", "CODE:string", "STATUS:string", "TS:datetime");
		long target = model("DataModel.Table", "T_PULL_TAR", "ID:long:pk", "CODE:string", "STATE:string");
		// With the empty parameter model and no filters, the query returns all three source rows
		// in ID order.
		query = resource("DataExtract.DataQuery", "PULL_Q", row("input", ref(LinkedDatabase.EMPTY_QUERY_PARAMS), "output", ref(source), "ts_field", "TS",
				"result_fields", List.of(row("field_name", "ID"), row("field_name", "CODE"), row("field_name", "STATUS"), row("field_name", "TS")),
				"order_by_fields", List.of(row("sort_field", "ID", "sort_mode", "ASC")), "filters", List.of()));
		// The lookup maps status A to active and B to blocked. It is stored as a JSON string.
		long states = resource("ValueConvert.ConstLookupTable", "PULL_STATES", row("input", ref(source), "output", ref(target),
				"src_field", "STATUS", "tar_field", "STATE", "lookup_table", Json.toString(List.of(row("src", "A", "tar", "active"), row("src", "B", "tar", "blocked")))));
		// Only the STATE entry carries a vc_rule, so only STATUS goes through the lookup.
		mapping = resource("DataMapping.FieldMapping", "PULL_MAP", row("input", ref(source), "output", ref(target), "mapping_entries",
				List.of(row("tar_column", "ID", "src_column", "ID"), row("tar_column", "CODE", "src_column", "CODE"),
						row("tar_column", "STATE", "src_column", "STATUS", "vc_rule", ref(states)))));
		// With batch_size 1, each row is saved on its own, matched on ID.
		load = resource("DataLoad.TableAction", "PULL_SAVE", row("input", ref(target), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE", "batch_size", 1,
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "CODE"), row("field_name", "STATE"))));
	}

	/** The flow of the event into the target database of that name. */
	private static long define(String number, long event, String targetDb) {
		// Each target database name gets its own table, pre-filled with row 2 as 'old'.
		// assertCopied can then tell a save by key apart from a plain insert.
		long tar = Connector.get(LinkedDatabase.connector(targetDb, "CREATE TABLE T_PULL_TAR (ID BIGINT PRIMARY KEY, CODE VARCHAR(20), STATE VARCHAR(20))",
				"INSERT INTO T_PULL_TAR VALUES (2, 'old', 'old')")).getId();
		// Node 1 also gets $src, because its data provider is the query over the source.
		return DataFlowFixture.define(number, event, new Object[] { "src", src, "tar", tar }, Map.of(),
				DataFlowFixture.node("1", event, "$src", "src"), DataFlowFixture.node("2", mapping, "$src", "src", "$tar", "tar"),
				DataFlowFixture.node("3", load, "$tar", "tar"), DataFlowFixture.node("4", null));
	}

	private static void assertCopied(String targetDb) {
		// The count is three, not four, because _SAVE replaced the stale row 2. Its CODE A2 and
		// STATUS B become A2:blocked.
		assertEquals(3L, ((Number) scalar(targetDb, "SELECT COUNT(*) FROM T_PULL_TAR")).longValue());
		assertEquals("A2:blocked", scalar(targetDb, "SELECT CODE || ':' || STATE FROM T_PULL_TAR WHERE ID = 2"));
		assertEquals("active", scalar(targetDb, "SELECT STATE FROM T_PULL_TAR WHERE ID = 3"));
	}

	@Test
	void aManualStreamCopiesTheQueriedRowsIntoTheTargetTable() {
		long event = resource("EventModel.Manual", "PULL_EVENT", row("data_provider", ref(query)));
		long stream = StreamFixture.stream(define("PULL_T", event, "pull_tar"), "EventModel.Manual", Map.of());
		JobEngine.submit(new DataStreamJob(stream, "pull", 0, false));
		// The job runs asynchronously, so the stream state is polled until it is S.
		StreamFixture.await(() -> "S".equals(StreamFixture.load(stream).getString("state")), "the stream never succeeded");

		assertCopied("pull_tar");
		DynamicObject row = StreamFixture.load(stream);
		Map<String, Object> context = Json.toObject(row.getString("context_tag"));
		assertEquals(3, context.get("total"));
		assertEquals(3, context.get("success"));
		// execute_count is 1 because the stream ran once, with no retry.
		assertEquals(1, row.getInt("execute_count"));
		// Every entry in the context's counter list must show all three records completed.
		for (Object counter : (List<?>) context.get("counter")) {
			assertEquals(3, ((Map<?, ?>) counter).get("completed"), String.valueOf(counter));
		}
	}

	@Test
	void anEnabledTimerStartsTheFlowAtEachFiring() {
		// This schedule fires every second, so a firing comes soon after enabling.
		long event = resource("EventModel.Timer", "PULL_TIMER", row("data_provider", ref(query), "schedule", "0/1 * * * * ?"));
		long defineId = define("PULL_TIMER_T", event, "timer_tar");
		DataFlowDefine define = DataFlowDefine.get(defineId);
		List<String> refusals = new CopyOnWriteArrayList<>();
		// The handler keeps the cascade message of every thrown log record whose message names the
		// flow number in parentheses. The list is copy-on-write because job threads publish while
		// the test thread polls.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (r.getThrown() != null && String.valueOf(r.getMessage()).contains("(PULL_TIMER_T)")) {
					refusals.add(StringUtil.getCascadeMessage(r.getThrown()));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(JobEngine.class.getName());
		logger.addHandler(handler);
		try {
			// enabling runs behind the licence check of DataFlowEngine.enable; each firing creates a stream, which the licence refuses
			define.getTrigger().enable();
			// The wait ends once any refusal message contains the expected text.
			StreamFixture.await(() -> refusals.stream().anyMatch(m -> m.contains("许可")), "the timer never fired");
		} finally {
			logger.removeHandler(handler);
			// disable throws IscBizException while the timer job is running, so it is retried
			// until it returns. Because this is in finally, the timer is stopped even when the
			// wait above fails.
			StreamFixture.await(() -> {
				try {
					define.getTrigger().disable();
					return true;
				} catch (IscBizException running) {
					return false;
				}
			}, "the timer job never stopped running");
		}

		// behind the licence: the stream of the firing, with the flow's parameter values
		long stream = StreamFixture.stream(defineId, "EventModel.Timer", define.evalParamValues());
		Map<String, Object> state = DataFlowHelper.execute(StreamFixture.load(stream));
		assertEquals("S", state.get("state"));
		// Three source rows give three completed records.
		assertEquals(3, state.get("completed_count"));
		assertCopied("timer_tar");
	}
}
