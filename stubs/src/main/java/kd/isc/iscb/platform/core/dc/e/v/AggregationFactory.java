// Replacement for the base platform's AggregationFactory: the aggregate functions of field mappings, by name (sum, avg, count, max, min, first, last).
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class AggregationFactory {
	/**
	 * Null when no function is named. sum, avg and count take numbers and can't be joined with a
	 * value conversion; max, min, first and last are taken before the conversion. Nulls are left
	 * out: count counts the others, sum of none is 0, avg, max, min, first and last of none are
	 * null.
	 */
	public static Aggregation get(String srcColumn, String function) {
		if (function == null || function.trim().isEmpty()) {
			return null;
		}
		String name = function.trim().toLowerCase(Locale.ROOT);
		switch (name) {
		case "sum":
		case "avg":
		case "count":
		case "max":
		case "min":
		case "first":
		case "last":
			return new Function(name, srcColumn);
		default:
			throw new IscBizException(String.format("Unknown aggregate function %s of field %s.", function, srcColumn));
		}
	}

	private static final class Function implements Aggregation {
		private final String name;
		private final String field;

		Function(String name, String field) {
			this.name = name;
			this.field = field;
		}

		@Override
		public RunAt runAt() {
			return "sum".equals(name) || "avg".equals(name) || "count".equals(name) ? RunAt.WITHOUT_VALUE_CONVER : RunAt.BEFORE_VALUE_CONVERT;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object calc(Object value, Map<String, Object> src) {
			List<Object> values = new ArrayList<Object>();
			flatten(value, values);
			switch (name) {
			case "count":
				return values.size();
			case "first":
				return values.isEmpty() ? null : values.get(0);
			case "last":
				return values.isEmpty() ? null : values.get(values.size() - 1);
			case "sum":
			case "avg":
				BigDecimal sum = BigDecimal.ZERO;
				for (Object v : values) {
					BigDecimal n = D.n(v);
					sum = n == null ? sum : sum.add(n);
				}
				if ("sum".equals(name)) {
					return sum;
				}
				return values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
			default:
				Object best = null;
				for (Object v : values) {
					Comparable a = v instanceof Number ? D.n(v) : (Comparable) v;
					Comparable b = best instanceof Number ? D.n(best) : (Comparable) best;
					if (best == null || ("max".equals(name) ? a.compareTo(b) > 0 : a.compareTo(b) < 0)) {
						best = v;
					}
				}
				return best;
			}
		}

		private static void flatten(Object value, List<Object> values) {
			if (value instanceof Object[]) {
				for (Object v : (Object[]) value) {
					flatten(v, values);
				}
			} else if (value instanceof Collection) {
				for (Object v : (Collection<?>) value) {
					flatten(v, values);
				}
			} else if (value != null) {
				values.add(value);
			}
		}

		@Override
		public String toString() {
			return name + "(" + field + ")";
		}
	}
}
