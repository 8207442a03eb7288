// Stand-in for the base platform's Variable (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public class Variable {
	public Object getAttribute(String text) {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}
}
