// Stand-in for the base platform's Task (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.task;

public abstract class Task implements DaemonTask {
	public Task() {
	}
}
