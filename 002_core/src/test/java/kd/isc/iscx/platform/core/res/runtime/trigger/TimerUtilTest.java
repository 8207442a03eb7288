/*
 * Checks a cron timer trigger through the failures JobEngine logs. Trigger 7700001 has no row, so
 * each firing fails with a message naming it, and the handler records the log time of each
 * failure. Enabling twice must schedule one job; after about four seconds at least two firings
 * must have happened, each at an even two-second mark, and none may follow disable.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscx.platform.core.res.StoreFixture;

class TimerUtilTest {

	/**
	 * The trigger has no row, so each firing fails on it; the engine logs the failure at once.
	 */
	@Test
	void anEnabledTimerFiresAtTheTimesOfItsScheduleUntilDisabled() throws InterruptedException {
		StoreFixture.login();
		long trigger = 7_700_001L;
		List<Long> firings = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (r.getThrown() != null && String.valueOf(r.getThrown().getMessage()).contains(String.valueOf(trigger))) {
					firings.add(r.getMillis());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger.getLogger(JobEngine.class.getName()).addHandler(handler);
		try {
			TimerUtil.enable("0/2 * * * * ?", trigger, "every two seconds", 1L, 0L);
			TimerUtil.enable("0/2 * * * * ?", trigger, "every two seconds", 1L, 0L);
			// The repeated enable must not schedule a second job for the same owner id.
			assertEquals(1, JobEngine.getJobsWithOwnerId(trigger).size());
			Thread.sleep(4300);
			// Waits for any firing in progress to finish, so that none is logged after disable is
			// called.
			while (JobEngine.existsRunningJobWithOwnerId(trigger)) {
				Thread.sleep(10);
			}
			TimerUtil.disable(trigger);
			assertTrue(JobEngine.getJobsWithOwnerId(trigger).isEmpty());
			int fired = firings.size();
			assertTrue(fired >= 2, "fired " + fired);
			for (long t : firings) {
				// The schedule fires every two seconds, so each log time must fall in the first
				// second of its two-second slot; a log at 10,250 ms gives 250 and passes.
				assertTrue(t % 2000 < 1000, "fired at " + t);
			}
			// One more full period with the timer off must add no firing.
			Thread.sleep(2100);
			assertEquals(fired, firings.size());
		} finally {
			Logger.getLogger(JobEngine.class.getName()).removeHandler(handler);
		}
	}
}
