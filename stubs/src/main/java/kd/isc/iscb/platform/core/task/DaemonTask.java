// Stand-in for the base platform's DaemonTask: a unit of background work with an id.
package kd.isc.iscb.platform.core.task;

public interface DaemonTask {
	String getId();

	void run();
}
