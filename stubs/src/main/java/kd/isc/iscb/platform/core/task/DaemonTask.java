// Stand-in for the base platform's DaemonTask (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.task;

public interface DaemonTask {
	default String getId() {
		throw new UnsupportedOperationException();
	}

	default void run() {
	}
}
