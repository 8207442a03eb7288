// Replacement for the base platform's number literal parser of the script language.
package kd.isc.iscb.util.script.util;

import java.math.BigDecimal;

public class Numeric {
	/** "12" gives an Integer, a larger whole number a Long, "0.01" or "1e3" a Double, more digits a BigDecimal. */
	public static Object parse(String text) {
		String s = text.trim();
		if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
			long l = Long.parseLong(s);
			return l == (int) l ? (Object) (int) l : (Object) l;
		}
		BigDecimal d = new BigDecimal(s);
		return d.precision() > 15 ? d : (Object) d.doubleValue();
	}
}
