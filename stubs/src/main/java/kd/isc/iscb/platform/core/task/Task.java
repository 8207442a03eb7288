// Stand-in for the base platform's Task: a DaemonTask run by a pool of this process.
package kd.isc.iscb.platform.core.task;

public abstract class Task implements DaemonTask {
	public Task() {
	}
}
