// Stand-in for the base platform's NodeExecutionSync (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface NodeExecutionSync {
	default void begin(Execution execution) {
	}

	default void complete(Execution execution) {
	}

	default void fail(Execution execution) {
	}

	default void leapOver(Execution execution) {
	}

	default String newId(VariableScope variableScope, FlowRuntime flowRuntime) {
		throw new UnsupportedOperationException();
	}

	default void ready(Execution execution) {
	}

	default void reenter(Execution execution) {
	}

	default void resume(Execution execution) {
	}

	default void started(Execution execution) {
	}

	default void suspend(Execution execution) {
	}

	default void terminate(Execution execution) {
	}
}
