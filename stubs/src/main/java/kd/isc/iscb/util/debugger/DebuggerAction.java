// Replacement for the base platform's debugger hook: a debug run attaches and detaches the breakpoints of a flow's parts.
package kd.isc.iscb.util.debugger;

public interface DebuggerAction {
	/** Parts with nothing to debug keep these empty defaults. */
	default void onAttachBreakpoint() {
	}

	default void onDetachBreakpoint() {
	}
}
