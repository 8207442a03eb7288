// Stand-in for the base platform's Callback (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public abstract class Callback {
	public Callback() {
	}

	public void compile(VariableScope variableScope) {
	}

	public boolean inject(Execution execution, Object value) {
		throw new UnsupportedOperationException();
	}
}
