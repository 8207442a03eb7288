// Replacement for the base platform's StringUtil: emptiness, joins, cuts and error texts.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class StringUtil {
	/**
	 * The messages of the throwable and its causes, outermost first, joined by "; ". A message
	 * that only repeats its cause's text is left out; a throwable without a message shows its
	 * class name.
	 */
	public static String getCascadeMessage(Throwable throwable) {
		List<String> messages = new ArrayList<String>();
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (Throwable t = throwable; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
			String message = t.getMessage();
			if (message == null) {
				message = t.getClass().getName();
			}
			Throwable cause = t.getCause();
			if (cause != null && message.equals(cause.toString())) {
				continue;
			}
			if (!messages.contains(message)) {
				messages.add(message);
			}
		}
		return join(messages, "; ");
	}

	/**
	 * Null and blank text are empty.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static String join(String[] items) {
		return join(items, ",");
	}

	/**
	 * Null items are written as "null".
	 */
	public static String join(Collection<?> items, String separator) {
		return join(items.toArray(), separator);
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * The stack trace, causes included.
	 */
	public static String toString(Throwable throwable) {
		StringWriter out = new StringWriter();
		throwable.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/**
	 * The text of the value cut to at most maxLength characters; null stays null.
	 */
	public static String trim(Object value, int maxLength) {
		String s = D.s(value);
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	/**
	 * The text without leading and trailing blanks, or the default when it is null or blank.
	 */
	public static String trim(String text, String defaultValue) {
		if (text == null || text.trim().isEmpty()) {
			return defaultValue;
		}
		return text.trim();
	}
}
