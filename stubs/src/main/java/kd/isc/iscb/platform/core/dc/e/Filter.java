// Replacement for the base platform's Filter: tells a filter item that stands for no condition.
package kd.isc.iscb.platform.core.dc.e;

public class Filter {
	/**
	 * A fixed value of "*" (any value) leaves the item out: it matches every row.
	 */
	public static boolean isIgnoredFilterItem(Object value) {
		return value instanceof String && "*".equals(((String) value).trim());
	}
}
