// Replacement for the base platform's Format: a text template whose #{path} parts are filled from a data map.
package kd.isc.iscb.util.format;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.context.Context;

public class Format {
	private final String format;
	private final Map<Object, Object> variables;

	private Format(String format, Map<Object, Object> variables) {
		this.format = format;
		this.variables = variables;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * The variables answer the names that the data of a translation does not hold.
	 */
	public static Format parse(String format, HashMap<Object, Object> variables) {
		return new Format(format, variables);
	}

	/**
	 * Each #{a.b} is replaced by the text of data's value at that dotted path (a list step takes
	 * an index, a variable scope step a variable); a missing or null value gives "". A null format
	 * gives null.
	 */
	public String translate(Map<String, Object> data) {
		if (format == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(format.length() + 16);
		int from = 0;
		for (int start = format.indexOf("#{"); start >= 0; start = format.indexOf("#{", from)) {
			int end = format.indexOf('}', start + 2);
			if (end < 0) {
				break;
			}
			sb.append(format, from, start);
			String value = D.s(get(data, format.substring(start + 2, end).trim()));
			sb.append(value == null ? "" : value);
			from = end + 1;
		}
		sb.append(format, from, format.length());
		return sb.toString();
	}

	private Object get(Map<String, Object> data, String path) {
		Object value = data;
		for (String name : path.split("\\.")) {
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(name);
			} else if (value instanceof Context) {
				value = ((Context) value).get(name);
			} else if (value instanceof List && name.matches("\\d+") && Integer.parseInt(name) < ((List<?>) value).size()) {
				value = ((List<?>) value).get(Integer.parseInt(name));
			} else {
				value = null;
			}
		}
		if (value == null && variables != null) {
			value = variables.get(path);
		}
		return value;
	}
}
