// Stand-in for the base platform's NewId (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

public class NewId {
	public static Object generate(Map<String,Object> map, String text, String[] strings) {
		throw new UnsupportedOperationException();
	}
}
