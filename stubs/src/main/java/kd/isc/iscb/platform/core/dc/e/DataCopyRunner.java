// Replacement for the base platform's DataCopyRunner: runs data-stream sub-tasks on a pool of daemon threads of this process.
package kd.isc.iscb.platform.core.dc.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.isc.iscb.platform.core.task.Task;

public class DataCopyRunner {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "data-stream-task");
		t.setDaemon(true);
		return t;
	});

	public static void submitDataStreamTask(Task task) {
		POOL.execute(task::run);
	}
}
