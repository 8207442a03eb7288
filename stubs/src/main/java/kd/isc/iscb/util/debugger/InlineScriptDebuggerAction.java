// Replacement for the base platform's debugger of inline scripts: while a breakpoint is attached to a program, each run of it is logged with its variables and result.
package kd.isc.iscb.util.debugger;

import java.lang.System.Logger.Level;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.isc.iscb.util.script.Program;

public class InlineScriptDebuggerAction {
	private static final Map<Program, Integer> ATTACHED = Collections.synchronizedMap(new WeakHashMap<>());

	private static final System.Logger LOG = System.getLogger(InlineScriptDebuggerAction.class.getName());

	public static void onAttachBreakpoint(Program program) {
		ATTACHED.merge(program, 1, Integer::sum);
	}

	public static void onDetachBreakpoint(Program program) {
		ATTACHED.computeIfPresent(program, (p, count) -> count > 1 ? count - 1 : null);
	}

	/** Called by the script engine after each run of a program. */
	public static void onBreakpoint(Program program, Map<String, Object> variables, Object result) {
		if (ATTACHED.containsKey(program)) {
			LOG.log(Level.INFO, "script: {0}\nvariables: {1}\nresult: {2}", program, variables, result);
		}
	}
}
