// Replacement for the base platform's SignalManager: cancel signals to tasks of this process, registered by id on the threads that run them.
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.isc.iscb.util.except.TaskCancelException;

/**
 * A thread works for the tasks registered on it: its own (registerTask) and, in a sub-task thread,
 * those of the thread that started it (registerOnSubTaskBegin). A cancel signal reaches a task only
 * while it is registered; checkCancelSignal then throws in every thread working for it.
 */
public class SignalManager {
	private static final Map<String, AtomicBoolean> SIGNALS = new ConcurrentHashMap<>();
	private static final ThreadLocal<List<String>> TASKS = ThreadLocal.withInitial(ArrayList::new);

	public static void checkCancelSignal() {
		for (String id : TASKS.get()) {
			AtomicBoolean cancelled = SIGNALS.get(id);
			if (cancelled != null && cancelled.get()) {
				throw new TaskCancelException();
			}
		}
	}

	/** The tasks this thread works for, to hand on to a sub-task thread. */
	public static List<String> currentTasks() {
		return new ArrayList<>(TASKS.get());
	}

	public static void registerOnSubTaskBegin(List<String> tasks) {
		TASKS.get().addAll(tasks);
	}

	public static void registerTask(String id) {
		SIGNALS.put(id, new AtomicBoolean());
		TASKS.get().add(id);
	}

	public static void sendCancelSignal(String id) {
		AtomicBoolean cancelled = SIGNALS.get(id);
		if (cancelled != null) {
			cancelled.set(true);
		}
	}

	public static void unregisterOnSubTaskEnd() {
		TASKS.remove();
	}

	public static void unregisterTask(String id) {
		SIGNALS.remove(id);
		TASKS.get().remove(id);
	}
}
