// Stand-in for the base platform's SQLUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

public class SQLUtil {
	public static void addEntryProperty(Map<String,Object> map, String[] strings) {
		throw new UnsupportedOperationException();
	}
}
