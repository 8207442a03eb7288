// Stand-in for the base platform's ScheduleManager (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.task;

public class ScheduleManager {
	public static void submit(DaemonTask daemonTask, int number) {
		throw new UnsupportedOperationException();
	}
}
