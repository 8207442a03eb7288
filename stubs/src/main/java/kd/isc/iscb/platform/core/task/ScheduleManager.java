// Replacement for the base platform's ScheduleManager: runs daemon tasks after a delay on a scheduler of this process.
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScheduleManager {
	private static final Log logger = LogFactory.getLog(ScheduleManager.class);

	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "iscb-schedule");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Runs the task once, the given number of seconds from now; a task that wants to run again
	 * submits itself again. A failure is logged and ends only that run.
	 */
	public static void submit(DaemonTask task, int delaySeconds) {
		SCHEDULER.schedule(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				logger.warn("daemon task " + task.getId() + " failed", e);
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}
}
