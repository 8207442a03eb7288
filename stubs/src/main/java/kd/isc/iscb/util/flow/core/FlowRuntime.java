// Stand-in for the base platform's FlowRuntime (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import java.util.Map;

import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;

public class FlowRuntime extends Execution {
	public Execution getExecution(String text) {
		throw new UnsupportedOperationException();
	}

	public Object getProperty(String text) {
		throw new UnsupportedOperationException();
	}

	public Execution getRootExecution() {
		throw new UnsupportedOperationException();
	}

	public boolean inject(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public boolean isClosed() {
		throw new UnsupportedOperationException();
	}

	public void resume() {
		throw new UnsupportedOperationException();
	}

	public void setFlowTrace(FlowDebuggerTrace flowDebuggerTrace) {
		throw new UnsupportedOperationException();
	}

	public void setStartup(String[] strings) {
		throw new UnsupportedOperationException();
	}

	public void terminate() {
		throw new UnsupportedOperationException();
	}

	public Object get(String text) {
		throw new UnsupportedOperationException();
	}

	public Flow getFlow() {
		throw new UnsupportedOperationException();
	}

	public Object getTransientProperty(String text) {
		throw new UnsupportedOperationException();
	}

	public void setTransientProperty(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setProperty(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public Map<String,Object> toJson() {
		throw new UnsupportedOperationException();
	}
}
