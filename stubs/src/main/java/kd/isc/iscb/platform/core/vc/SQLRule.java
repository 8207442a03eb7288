// Stand-in for the base platform's SQLRule (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class SQLRule {
	public static Object cast(Object value, String text, String[] strings, ConnectionWrapper connectionWrapper, ConnectionWrapper connectionWrapper2) {
		throw new UnsupportedOperationException();
	}
}
