// Replacement for the base platform's flow-engine callback: wakes a node that waits after its application ran.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public abstract class Callback {
	/**
	 * Called once per node when the flow is built.
	 */
	public void compile(VariableScope scope) {
	}

	/**
	 * Returns true when the params are accepted; the waiting node then goes on at the next resume.
	 */
	public abstract boolean inject(Execution e, Object params);
}
