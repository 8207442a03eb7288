/*
 * Daemon task that keeps writing a running stream's state back to its row, resubmitting itself at
 * the data flow's checkpoint after each write.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.UUID;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

public class DataStreamProgress implements DaemonTask {
	private String id = UUID.randomUUID().toString();
	private DataStreamJob job;

	@Override
	public String getId() {
		return id;
	}

	public DataStreamProgress(DataStreamJob job) {
		this.job = job;
	}

	@Override
	public void run() {
		// Starts true so that a throwing refresh still gets resubmitted in finally. It turns false
		// only when the work area has stopped or the guarded update matched no row.
		boolean affected = true;
		try {
			if (job.getStream().getWorkArea().isRunning()) {
				affected = DataStreamState.refresh(job.getStream());
			} else {
				affected = false;
			}
		} finally {
			if (affected) {
				ScheduleManager.submit(this, job.getStream().getDataFlow().getCheckPoint());
			}
		}
	}

}
