// Replacement for the base platform's CollectionUtils.
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
	public static boolean isEmpty(Map<?,?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
