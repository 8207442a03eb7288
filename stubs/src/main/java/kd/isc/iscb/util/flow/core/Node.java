// Stand-in for the base platform's Node (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import java.util.List;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public class Node extends ProcessElement {
	public List<Transition> getOutGoing() {
		throw new UnsupportedOperationException();
	}

	public Application getApplication() {
		throw new UnsupportedOperationException();
	}

	public Callback getCallback() {
		throw new UnsupportedOperationException();
	}

	public List<Node> getChildren() {
		throw new UnsupportedOperationException();
	}

	public Graph getGraph() {
		throw new UnsupportedOperationException();
	}
}
