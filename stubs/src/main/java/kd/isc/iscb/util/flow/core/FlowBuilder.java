// Stand-in for the base platform's FlowBuilder (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public class FlowBuilder {
	public Flow end() {
		throw new UnsupportedOperationException();
	}

	public Object getAttribute(String text) {
		throw new UnsupportedOperationException();
	}

	public NodeBuilder getNode(String text) {
		throw new UnsupportedOperationException();
	}

	public NodeBuilder node(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public NodeBuilder getRootBuilder() {
		throw new UnsupportedOperationException();
	}

	public void setAttribute(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public VariableBuilder variable(String text, String text2, String text3, DataType dataType) {
		throw new UnsupportedOperationException();
	}

	public void transition(String text, String text2, String text3, String text4, Transition.Type type) {
		throw new UnsupportedOperationException();
	}

	public Variable getVariable(String text) {
		throw new UnsupportedOperationException();
	}
}
