// Replacement for the base platform's script helpers.
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

public class Util {
	/** The value of a variable of the running script, as a Java value; null for no name. */
	public static Object get(ScriptContext ctx, String name) {
		return name == null ? null : Engine.export(ctx.getAttribute(name));
	}
}
