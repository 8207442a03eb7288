/*
 * Checks that cancelling a data-stream job before its scheduled start leaves the stream in state X
 * and the job unrun. The test saves a stream row in state C, schedules its job 300 ms ahead,
 * cancels it at once, and reloads the row after the start time has passed.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscx.platform.core.res.StoreFixture;

class StreamJobCancelTest {

	@Test
	void cancellingAQueuedStreamJobMovesTheStreamToXAndTheJobNeverRuns() throws InterruptedException {
		StoreFixture.login();
		DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		stream.set("state", "C");
		long id = (Long) SaveServiceHelper.save(new DynamicObject[] { stream })[0];
		// The job is due 300 ms from now, so the cancel on the next line lands while it is still
		// queued.
		long job = JobEngine.submitX(new DataStreamJob(id, "queued", 0, false), new Timestamp(System.currentTimeMillis() + 300), 1L);

		JobEngine.cancel(job);
		assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
		// Waits 600 ms, twice the delay, so a job the cancel had missed would have had time to
		// start and raise execute_count above 0.
		Thread.sleep(600);
		DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
		assertEquals("X", row.getString("state"));
		assertEquals(0, row.getInt("execute_count"));
	}
}
