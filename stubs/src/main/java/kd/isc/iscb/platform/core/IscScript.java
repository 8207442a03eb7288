// Replacement for the base platform's script entry of the integration platform: compiles like Script.compile.
package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.script.Script;

public class IscScript {
	public static Script compile(String source) {
		return Script.compile(source);
	}
}
