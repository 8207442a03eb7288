/*
 * These tests check which data streams DataFlowHelper.retry starts again. They create one enabled
 * trigger and one stream for each of the states C, F, U, R, S and X, plus a C stream whose job is
 * already queued in JobEngine an hour ahead. The C, F, U and queued streams run at once; the R, S
 * and X streams keep their state and execute count. With no flow behind the trigger, each stream
 * that runs ends in F after one run.
 */
package kd.isc.iscx.platform.core.res.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

class DataFlowHelperRetryTest {

	@Test
	void onlyCreatedFailedAndUnfinishedStreamsRunAgainAndAQueuedOneStartsAtOnce() throws InterruptedException {
		StoreFixture.login();
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		trigger.set("number", "RETRY_T");
		trigger.set("name", "retry");
		trigger.set("enable", "1");
		// The save returns the new primary key, which links each stream to this trigger.
		long triggerId = (Long) SaveServiceHelper.save(new DynamicObject[] { trigger })[0];

		Map<String, Long> streams = new LinkedHashMap<>();
		for (String state : new String[] { "C", "F", "U", "R", "S", "X" }) {
			streams.put(state, stream(state, triggerId));
		}
		long queued = stream("C", triggerId);
		// The job is set to start 3600_000 ms, or one hour, from now, so it can only run within
		// the test's wait if retry starts it at once.
		JobEngine.submit(new DataStreamJob(queued, "queued", 0, false), new Timestamp(System.currentTimeMillis() + 3600_000));
		List<Long> ids = new ArrayList<>(streams.values());
		ids.add(queued);

		// Four of the seven streams are retried: C, F, U and the queued C stream, which are the
		// four checked below.
		assertEquals(4, DataFlowHelper.retry(ids));

		// a job that runs moves its stream to R and counts the run; with no flow behind it the stream then fails
		for (long id : new long[] { streams.get("C"), streams.get("F"), streams.get("U"), queued }) {
			// Polls up to 100 times at 50 ms each, about 5 s, for the run to finish before reading
			// the row.
			for (int i = 0; i < 100 && !hasRun(id); i++) {
				Thread.sleep(50);
			}
			DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
			assertEquals("F", row.getString("state"));
			assertEquals(1, row.getInt("execute_count"));
		}
		// the job leaves the engine just after its run, on its own thread
		for (int i = 0; i < 100 && !JobEngine.getJobsWithOwnerId(queued).isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(JobEngine.getJobsWithOwnerId(queued).isEmpty());
		for (String state : new String[] { "R", "S", "X" }) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(streams.get(state), "iscx_data_stream");
			assertEquals(state, row.getString("state"));
			assertEquals(0, row.getInt("execute_count"));
		}
	}

	/**
	 * A stream counts as run once its count is positive and it has left R. This skips the moment
	 * between setRunning and the failure.
	 */
	private static boolean hasRun(long id) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
		return row.getInt("execute_count") > 0 && !"R".equals(row.getString("state"));
	}

	/**
	 * Each stream starts with execute_count 0, so a count of 1 afterwards means exactly one run.
	 * The number is built from the state alone.
	 */
	static long stream(String state, long triggerId) {
		DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		stream.set("number", "S_" + state);
		stream.set("state", state);
		stream.set("data_flow_trigger", triggerId);
		stream.set("creator", 1L);
		stream.set("execute_count", 0);
		return (Long) SaveServiceHelper.save(new DynamicObject[] { stream })[0];
	}
}
