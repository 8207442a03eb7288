/*
 * These tests check the state changes of a data stream row through DataStreamState.setRunning and
 * DataStreamJobFactory.cancel. setRunning succeeds once on a created (C) stream, moving it to R,
 * counting the run and stamping start_time. Cancel moves a C stream to X, where it can no longer
 * start, but it leaves a running stream alone. A job whose flow cannot be loaded throws, leaves
 * the stream in F, and an F stream can be started again.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataStreamStateTest {

	@Test
	void aCreatedStreamStartsOnceAndARunningOneIsNotCancelled() {
		long id = newStream();
		// The first call moves the stream from C to R and returns true; the second call finds it
		// in R and returns false.
		assertTrue(DataStreamState.setRunning(id));
		assertFalse(DataStreamState.setRunning(id));
		// Cancelling a stream that is already in R leaves its state, count and start time as they
		// were.
		new DataStreamJobFactory().cancel(id);

		DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
		assertEquals("R", row.getString("state"));
		assertEquals(1, row.getInt("execute_count"));
		assertNotNull(row.get("start_time"));
	}

	@Test
	void aCancelledStreamDoesNotStart() {
		long id = newStream();
		new DataStreamJobFactory().cancel(id);
		assertFalse(DataStreamState.setRunning(id));
		assertEquals("X", BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream").getString("state"));
	}

	@Test
	void aStreamWhoseFlowCannotBeLoadedFailsAndCanStartAgain() {
		long id = newStream();
		// No flow can be loaded for the name "broken", so the job throws and marks the stream F.
		assertThrows(RuntimeException.class, () -> new DataStreamJob(id, "broken", 0, false).executeWithoutRetry());
		assertEquals("F", BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream").getString("state"));
		assertTrue(DataStreamState.setRunning(id));
	}

	/**
	 * The stream row holds only its state C and a zero count, without a number or trigger.
	 */
	private static long newStream() {
		DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
		stream.set("state", "C");
		stream.set("execute_count", 0);
		return (Long) SaveServiceHelper.save(new DynamicObject[] { stream })[0];
	}
}
