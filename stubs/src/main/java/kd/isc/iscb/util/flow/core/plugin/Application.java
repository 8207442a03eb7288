// Stand-in for the base platform's Application (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {
	default void compile(VariableScope variableScope) {
	}

	default void invoke(Execution execution) {
	}

	default void onAttachBreakpoint() {
	}

	default void onDetachBreakpoint() {
	}
}
