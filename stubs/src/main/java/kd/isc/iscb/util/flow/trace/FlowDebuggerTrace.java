// Stand-in for the base platform's flow debugger trace: keeps the debugger it reports to; nothing is reported.
package kd.isc.iscb.util.flow.trace;

public class FlowDebuggerTrace {
	private final FlowDebuggerResource resource;

	public FlowDebuggerTrace(FlowDebuggerResource resource) {
		this.resource = resource;
	}

	@Override
	public String toString() {
		return "trace of " + resource;
	}
}
