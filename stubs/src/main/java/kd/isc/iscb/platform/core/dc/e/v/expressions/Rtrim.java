// Replacement for the base platform's Rtrim: "#{rtrim(field)}" or "#{rtrim(field, 'chars')}", the field's text without the trailing blanks (or the given characters).
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class Rtrim {
	/**
	 * A null value stays null; a field in rows gives an array, one per row.
	 */
	public static Object rtrim(String expr, Map<String, Object> data) {
		List<String> args = Args.parse(expr, "rtrim");
		String chars = args.size() > 1 ? args.get(1) : null;
		Object value = Args.value(data, args.get(0).split("\\."), 0);
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				values[i] = trim(values[i], chars);
			}
			return values;
		}
		return trim(value, chars);
	}

	private static String trim(Object value, String chars) {
		String text = D.s(value);
		if (text == null) {
			return null;
		}
		int end = text.length();
		while (end > 0 && (chars == null ? Character.isWhitespace(text.charAt(end - 1)) : chars.indexOf(text.charAt(end - 1)) >= 0)) {
			end--;
		}
		return text.substring(0, end);
	}
}
