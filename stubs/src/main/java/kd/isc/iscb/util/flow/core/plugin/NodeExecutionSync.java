// Replacement for the base platform's flow-engine synchronizer: told of each step of a node execution.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface NodeExecutionSync {
	/**
	 * The id of a new execution of the node; null lets the runtime number it.
	 */
	default String newId(VariableScope define, FlowRuntime runtime) {
		return null;
	}

	default void begin(Execution e) {
	}

	default void reenter(Execution e) {
	}

	default void ready(Execution e) {
	}

	default void started(Execution e) {
	}

	default void complete(Execution e) {
	}

	default void suspend(Execution e) {
	}

	default void fail(Execution e) {
	}

	default void resume(Execution e) {
	}

	default void terminate(Execution e) {
	}

	default void leapOver(Execution e) {
	}
}
