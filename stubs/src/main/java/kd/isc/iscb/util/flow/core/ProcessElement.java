// Stand-in for the base platform's ProcessElement (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public abstract class ProcessElement {
	public Flow getFlow() {
		throw new UnsupportedOperationException();
	}

	public String getId() {
		throw new UnsupportedOperationException();
	}

	public String getTitle() {
		throw new UnsupportedOperationException();
	}

	public Object getAttribute(String text) {
		throw new UnsupportedOperationException();
	}
}
