// Part of the replacement for the base platform's fixed-value expressions: reads "#{name(a, 'b', ...)}" and the record's values.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

final class Args {
	private Args() {
	}

	/**
	 * The arguments between "#{name(" and ")}", split at commas outside quotes; quoted ones lose
	 * their quotes, the others are trimmed.
	 */
	static List<String> parse(String expr, String name) {
		String head = "#{" + name + "(";
		if (!expr.startsWith(head) || !expr.endsWith(")}")) {
			throw new IscBizException(String.format("The expression %s is not written %sfield, ...)}.", expr, head));
		}
		String body = expr.substring(head.length(), expr.length() - 2);
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		char quote = 0;
		boolean quoted = false;
		for (char c : body.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					arg.append(c);
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
				quoted = true;
			} else if (c == ',') {
				args.add(quoted ? arg.toString() : arg.toString().trim());
				arg.setLength(0);
				quoted = false;
			} else if (quoted || !Character.isWhitespace(c) || arg.length() > 0) {
				arg.append(c);
			}
		}
		args.add(quoted ? arg.toString() : arg.toString().trim());
		return args;
	}

	/**
	 * The value of a dotted field path in the record; a list on the way gives an array of the
	 * rows' values.
	 */
	static Object value(Object node, String[] path, int depth) {
		if (depth == path.length || node == null) {
			return node;
		}
		if (node instanceof Map) {
			return value(((Map<?, ?>) node).get(path[depth]), path, depth + 1);
		}
		if (node instanceof Collection || node instanceof Object[]) {
			Object[] rows = node instanceof Collection ? ((Collection<?>) node).toArray() : (Object[]) node;
			Object[] values = new Object[rows.length];
			for (int i = 0; i < rows.length; i++) {
				values[i] = value(rows[i], path, depth);
			}
			return values;
		}
		throw new IscBizException(String.format("The field %s reaches the plain value %s.", String.join(".", path), node));
	}
}
