// Stand-in for the base platform's VariableBuilder (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public class VariableBuilder {
	public VariableBuilder setAttribute(String text, Object value) {
		throw new UnsupportedOperationException();
	}
}
