// Stand-in for the base platform's FlowDebuggerResource (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.trace;

import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public class FlowDebuggerResource {
	public FlowDebuggerResource(Flow flow, LineCollector lineCollector) {
		throw new UnsupportedOperationException();
	}

	public void attachBreakpoint(FlowRuntime flowRuntime) {
		throw new UnsupportedOperationException();
	}
}
