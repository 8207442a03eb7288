/*
 * Compiles a required default script and an optional extension script from a details map, both
 * with the same context and timeout. eval runs them in that order against one context. The
 * breakpoint hooks are forwarded to the compiled program of each script that exists.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 可扩展脚本。
 * 
 *
 */
public final class ExtensibleScript {

	private Script default_script;

	private Script ext_script;

	public ExtensibleScript(Map<String, Object> details, Map<String, Object> ctx) {
		// The configured timeout is in seconds, so 30 becomes 30000 ms. Zero or a negative value
		// leaves each script's own timeout untouched.
		int timeout = D.i(details.get("timeout")) * 1000;
		default_script = Script.compile(D.s(details.get("default_script_tag")), ctx);
		if (timeout > 0) {
			default_script.setTimeout(timeout);
		}
		String script = D.s(details.get("ext_script_tag"));
		if (script != null) {
			ext_script = Script.compile(script, ctx);
			if (timeout > 0) {
				ext_script.setTimeout(timeout);
			}
		}
	}

	/**
	 * The default script runs first, so the extension script sees any values it put into ctx.
	 */
	public void eval(Map<String, Object> ctx) {
		default_script.eval(ctx);
		if (ext_script != null) {
			ext_script.eval(ctx);
		}
	}

	public void onAttachBreakpoint() {
		InlineScriptDebuggerAction.onAttachBreakpoint(default_script.getProgram());
		if (ext_script != null) {
			InlineScriptDebuggerAction.onAttachBreakpoint(ext_script.getProgram());
		}

	}

	public void onDetachBreakpoint() {
		InlineScriptDebuggerAction.onDetachBreakpoint(default_script.getProgram());
		if (ext_script != null) {
			InlineScriptDebuggerAction.onDetachBreakpoint(ext_script.getProgram());
		}
	}
}
