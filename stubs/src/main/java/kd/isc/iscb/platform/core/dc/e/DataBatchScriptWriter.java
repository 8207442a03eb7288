// Replacement for the base platform's DataBatchScriptWriter: the variables of a script that writes a batch of target rows.
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class DataBatchScriptWriter {
	/**
	 * "$tar" is the target connection and "_tars" the rows; a data-copy consumer and its counter,
	 * when given, are "$consumer" and "$counter".
	 */
	public static Map<String, Object> prepareContext(ConnectionWrapper tar, List<Map<String, Object>> rows, Object consumer, Object counter) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$tar", tar);
		ctx.put("_tars", rows);
		TargetScriptWriter.putIfGiven(ctx, consumer, counter);
		return ctx;
	}
}
