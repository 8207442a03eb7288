// Replacement for the base platform's "==" of the script language.
package kd.isc.iscb.util.script.feature.op.compare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Equals {
	/** Numbers equal by value (1, 1L and 1.0), dates by time, maps and lists by their contents. */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		if (a instanceof Map && b instanceof Map) {
			Map<?, ?> x = (Map<?, ?>) a, y = (Map<?, ?>) b;
			if (x.size() != y.size()) {
				return false;
			}
			for (Map.Entry<?, ?> e : x.entrySet()) {
				if (!y.containsKey(e.getKey()) || !equals(e.getValue(), y.get(e.getKey()))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof List && b instanceof List) {
			List<?> x = (List<?>) a, y = (List<?>) b;
			if (x.size() != y.size()) {
				return false;
			}
			for (Iterator<?> i = x.iterator(), j = y.iterator(); i.hasNext();) {
				if (!equals(i.next(), j.next())) {
					return false;
				}
			}
			return true;
		}
		return Objects.equals(a, b);
	}
}
