// Stand-in for the base platform's Flow (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import java.util.Map;

public class Flow extends ProcessElement {
	public String dumpMicroPrograms() {
		throw new UnsupportedOperationException();
	}

	public Node getNode(String text) {
		throw new UnsupportedOperationException();
	}

	public FlowRuntime newInstance(String text) {
		throw new UnsupportedOperationException();
	}

	public Map<String,Node> getNodes() {
		throw new UnsupportedOperationException();
	}

	public Node getRoot() {
		throw new UnsupportedOperationException();
	}

	public Map<String,? extends Variable> getVariables() {
		throw new UnsupportedOperationException();
	}

	public FlowRuntime fromJson(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
