// Stand-in for the base platform's NativeFunction (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction {
	default String name() {
		throw new UnsupportedOperationException();
	}

	default Object call(ScriptContext scriptContext, Object[] objectValues) {
		throw new UnsupportedOperationException();
	}
}
