/*
 * Checks how terminating a stream reaches the fiber cancel check. Once stream 9001 is terminated,
 * FiberNodeCheckCancelSignalListener.L throws TaskCancelException both in the thread that
 * registered the task and in a sub-task thread given its task list. Terminating another id leaves
 * it alone, and a fresh registration of 9001 is not cancelled.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

class CancelSignalTest {

	/** A stream's threads register as DataStreamJob registers them. */
	@Test
	void terminatingAStreamStopsItsFibersInEveryThreadOfItAndNoLaterRun() throws Exception {
		SignalManager.registerTask("9001");
		// Captured before termination so that the async thread can register as a sub-task of the
		// same tasks.
		List<String> tasks = SignalManager.currentTasks();
		try {
			// Terminating an unrelated id must let the check pass.
			DataFlowHelper.tryTerminate(9002);
			FiberNodeCheckCancelSignalListener.L.execute(null);

			DataFlowHelper.tryTerminate(9001);
			assertThrows(TaskCancelException.class, () -> FiberNodeCheckCancelSignalListener.L.execute(null));
			ExecutionException sub = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(() -> {
				SignalManager.registerOnSubTaskBegin(tasks);
				try {
					FiberNodeCheckCancelSignalListener.L.execute(null);
				} finally {
					SignalManager.unregisterOnSubTaskEnd();
				}
			}).get());
			assertThrows(TaskCancelException.class, () -> {
				// Rethrows the cause of the async failure so that its type can be checked.
				throw sub.getCause();
			});
		} finally {
			SignalManager.unregisterTask("9001");
		}
		SignalManager.registerTask("9001");
		try {
			FiberNodeCheckCancelSignalListener.L.execute(null);
		} finally {
			SignalManager.unregisterTask("9001");
		}
	}
}
