// Stand-in for the base platform's FlowDebuggerTrace (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.trace;

public class FlowDebuggerTrace {
	public FlowDebuggerTrace(FlowDebuggerResource flowDebuggerResource) {
		throw new UnsupportedOperationException();
	}
}
