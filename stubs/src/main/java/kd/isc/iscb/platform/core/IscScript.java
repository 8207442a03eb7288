// Stand-in for the base platform's IscScript (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.script.Script;

public class IscScript {
	public static Script compile(String text) {
		throw new UnsupportedOperationException();
	}
}
