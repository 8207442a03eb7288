// Stand-in for the base platform's flow debugger: no debugging session; attaching tells each node's application that a breakpoint is attached.
package kd.isc.iscb.util.flow.trace;

import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;

public class FlowDebuggerResource {
	private final Flow flow;
	private final LineCollector lineCollector;

	public FlowDebuggerResource(Flow flow, LineCollector lineCollector) {
		this.flow = flow;
		this.lineCollector = lineCollector;
	}

	public void attachBreakpoint(FlowRuntime runtime) {
		for (Node node : runtime.getFlow().getRoot().getChildren()) {
			if (node.getApplication() != null) {
				node.getApplication().onAttachBreakpoint();
			}
		}
	}

	@Override
	public String toString() {
		return flow.getTitle() + " " + lineCollector;
	}
}
