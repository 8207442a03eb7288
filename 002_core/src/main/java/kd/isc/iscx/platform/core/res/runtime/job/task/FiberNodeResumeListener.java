/*
 * Flow listener that removes the firing node's id from its fiber's failed-node set, undoing
 * FiberNodeSuspendListener; L is its only instance.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FiberNodeResumeListener implements Listener {
	public static final Listener L = new FiberNodeResumeListener();

	private FiberNodeResumeListener() {
	}

	@Override
	public void execute(Execution e) {
		FiberTask.getCurrentTask(e).unregisterFailedNode(e);
	}
}
