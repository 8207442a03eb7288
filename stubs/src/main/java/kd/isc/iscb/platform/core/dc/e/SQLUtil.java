// Replacement for the base platform's SQLUtil: the required-fields map of a query.
package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

public class SQLUtil {
	/**
	 * Adds a dotted field path ("entry.qty" as {entry, qty}) as nested maps, the last name mapped
	 * to 1; a name mapped to 1 on the way becomes a map.
	 */
	@SuppressWarnings("unchecked")
	public static void addEntryProperty(Map<String, Object> required, String[] path) {
		Map<String, Object> level = required;
		for (int i = 0; i < path.length - 1; i++) {
			Object next = level.get(path[i]);
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				level.put(path[i], next);
			}
			level = (Map<String, Object>) next;
		}
		level.put(path[path.length - 1], 1);
	}
}
