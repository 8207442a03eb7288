// Stand-in for the base platform's Filter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

public class Filter {
	public static boolean isIgnoredFilterItem(Object value) {
		throw new UnsupportedOperationException();
	}
}
