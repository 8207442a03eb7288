// Stand-in for the base platform's Replace (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

public class Replace {
	public static Object replaceSubString(String text, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
