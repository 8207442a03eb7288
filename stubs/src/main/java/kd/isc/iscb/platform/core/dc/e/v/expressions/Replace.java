// Replacement for the base platform's Replace: "#{replace(field, 'old', 'new')}", the field's text with each old part replaced.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Replace {
	/**
	 * A null value stays null; a field in rows gives an array, one per row.
	 */
	public static Object replaceSubString(String expr, Map<String, Object> data) {
		List<String> args = Args.parse(expr, "replace");
		if (args.size() != 3 || args.get(1).isEmpty()) {
			throw new IscBizException("A replacement is written #{replace(field, 'old', 'new')}: " + expr);
		}
		Object value = Args.value(data, args.get(0).split("\\."), 0);
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i] == null ? null : D.s(values[i]).replace(args.get(1), args.get(2));
			}
			return values;
		}
		return value == null ? null : D.s(value).replace(args.get(1), args.get(2));
	}
}
