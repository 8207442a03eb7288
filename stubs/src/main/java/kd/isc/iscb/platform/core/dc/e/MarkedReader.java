// Stand-in for the base platform's MarkedReader (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

public class MarkedReader {
	public static boolean isIgnored(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
