// Stand-in for the base platform's DebuggerAction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.debugger;

public interface DebuggerAction {
	default void onAttachBreakpoint() {
	}

	default void onDetachBreakpoint() {
	}
}
