// Stand-in for the base platform's Util (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

public class Util {
	public static Object get(ScriptContext scriptContext, String text) {
		throw new UnsupportedOperationException();
	}
}
