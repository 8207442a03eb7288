// Stand-in for the base platform's InlineScriptDebuggerAction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.debugger;

import kd.isc.iscb.util.script.Program;

public class InlineScriptDebuggerAction {
	public static void onAttachBreakpoint(Program program) {
		throw new UnsupportedOperationException();
	}

	public static void onDetachBreakpoint(Program program) {
		throw new UnsupportedOperationException();
	}
}
