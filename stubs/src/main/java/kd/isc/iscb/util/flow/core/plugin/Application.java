// Replacement for the base platform's flow-engine application: the work a node does when it runs.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {
	/**
	 * Called once per node when the flow is built.
	 */
	void compile(VariableScope scope);

	/**
	 * Called each time an execution runs the node; a node with a callback then waits for inject.
	 */
	void invoke(Execution e);

	default void onAttachBreakpoint() {
	}

	default void onDetachBreakpoint() {
	}
}
