// Stand-in for the base platform's ReflectionUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

import kd.isc.iscb.platform.core.vc.JavaValueConversionRule;

public class ReflectionUtil {
	public static JavaValueConversionRule newInstance(String text) {
		throw new UnsupportedOperationException();
	}
}
