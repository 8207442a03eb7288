// Stand-in for the base platform's Rtrim (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

public class Rtrim {
	public static Object rtrim(String text, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
