// Stand-in for the base platform's TargetScriptWriter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class TargetScriptWriter {
	public static Map<String,Object> prepareContext(ConnectionWrapper connectionWrapper, Map<String,Object> map, Object value, Object value2) {
		throw new UnsupportedOperationException();
	}
}
