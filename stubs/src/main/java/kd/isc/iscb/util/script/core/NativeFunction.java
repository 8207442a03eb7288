// Replacement for the base platform's native function: a Java function that a script calls by the name of its variable.
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction {
	String name();

	/** The arguments come as Java values (maps, lists, strings, numbers); ctx holds the script's variables. */
	Object call(ScriptContext ctx, Object[] args);
}
