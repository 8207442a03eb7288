// Replacement for the base platform's AnalysisEvaluator: the values of "${seq}" and "${acc(field)}" over the rows of an assembled target record.
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class AnalysisEvaluator {
	/**
	 * The running total of a field of the rows the target path goes through: for "entries.total"
	 * and "${acc(qty)}", one value per entry row, the sum of qty up to that row (a null counts as
	 * 0). A field of the record itself gets the field's value.
	 */
	public static Object calcAccumulation(Map<String, Object> data, String expr, String[] path) {
		if (!expr.startsWith("${acc(") || !expr.endsWith(")}") || expr.length() <= "${acc()}".length()) {
			throw new IscBizException("An accumulation is written ${acc(field)}: " + expr);
		}
		String field = expr.substring("${acc(".length(), expr.length() - 2).trim();
		return walk(data, path, 0, field);
	}

	/**
	 * The position, from 1, of each row that the target path goes through ("entries.seq" gives
	 * 1, 2, 3 for three entry rows); a field of the record itself gets 1.
	 */
	public static Object generateSequence(Map<String, Object> data, String[] path) {
		return walk(data, path, 0, null);
	}

	private static Object walk(Object node, String[] path, int depth, String field) {
		if (depth >= path.length - 1) {
			return field == null ? (Object) 1 : node instanceof Map ? ((Map<?, ?>) node).get(field) : null;
		}
		Object value = node instanceof Map ? ((Map<?, ?>) node).get(path[depth]) : null;
		List<?> rows = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value)
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
		if (rows == null) {
			return walk(value, path, depth + 1, field);
		}
		Object[] result = new Object[rows.size()];
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < result.length; i++) {
			if (depth + 1 < path.length - 1) {
				result[i] = walk(rows.get(i), path, depth + 1, field);
			} else if (field == null) {
				result[i] = i + 1;
			} else {
				BigDecimal v = rows.get(i) instanceof Map ? D.n(((Map<?, ?>) rows.get(i)).get(field)) : null;
				result[i] = total = v == null ? total : total.add(v);
			}
		}
		return result;
	}
}
