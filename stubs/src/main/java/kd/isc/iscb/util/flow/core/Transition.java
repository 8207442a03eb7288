// Stand-in for the base platform's Transition (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public class Transition extends ProcessElement {
	public Node getSource() {
		throw new UnsupportedOperationException();
	}

	public Node getTarget() {
		throw new UnsupportedOperationException();
	}

	public static enum Type {
		NORMAL;
	}
}
