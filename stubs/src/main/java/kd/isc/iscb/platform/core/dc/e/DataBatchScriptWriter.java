// Stand-in for the base platform's DataBatchScriptWriter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class DataBatchScriptWriter {
	public static Map<String,Object> prepareContext(ConnectionWrapper connectionWrapper, List<Map<String,Object>> list, Object value, Object value2) {
		throw new UnsupportedOperationException();
	}
}
