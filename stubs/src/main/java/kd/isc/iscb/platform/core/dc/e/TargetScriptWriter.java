// Replacement for the base platform's TargetScriptWriter: the variables of a script that writes one target row.
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class TargetScriptWriter {
	/**
	 * "$tar" is the target connection and "tar" the row; a data-copy consumer and its counter,
	 * when given, are "$consumer" and "$counter".
	 */
	public static Map<String, Object> prepareContext(ConnectionWrapper tar, Map<String, Object> row, Object consumer, Object counter) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$tar", tar);
		ctx.put("tar", row);
		putIfGiven(ctx, consumer, counter);
		return ctx;
	}

	static void putIfGiven(Map<String, Object> ctx, Object consumer, Object counter) {
		if (consumer != null) {
			ctx.put("$consumer", consumer);
		}
		if (counter != null) {
			ctx.put("$counter", counter);
		}
	}
}
