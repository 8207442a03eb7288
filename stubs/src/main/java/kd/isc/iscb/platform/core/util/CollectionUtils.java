// Stand-in for the base platform's CollectionUtils (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
	public static boolean isEmpty(Map<?,?> map) {
		throw new UnsupportedOperationException();
	}

	public static boolean isEmpty(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
}
