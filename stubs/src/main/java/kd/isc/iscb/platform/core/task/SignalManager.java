// Stand-in for the base platform's SignalManager (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.task;

import java.util.List;

public class SignalManager {
	public static void checkCancelSignal() {
		throw new UnsupportedOperationException();
	}

	public static List<String> currentTasks() {
		throw new UnsupportedOperationException();
	}

	public static void registerOnSubTaskBegin(List<String> list) {
		throw new UnsupportedOperationException();
	}

	public static void registerTask(String text) {
		throw new UnsupportedOperationException();
	}

	public static void sendCancelSignal(String text) {
		throw new UnsupportedOperationException();
	}

	public static void unregisterOnSubTaskEnd() {
		throw new UnsupportedOperationException();
	}

	public static void unregisterTask(String text) {
		throw new UnsupportedOperationException();
	}
}
