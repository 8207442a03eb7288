// Replacement for the base platform's NewId: "#{new_id}" (a new long id) and "#{new_string_id}" (the same as text), one for each row the target path goes through.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Collection;
import java.util.Map;

import kd.bos.id.ID;
import kd.isc.iscb.util.except.IscBizException;

public class NewId {
	/**
	 * The record is the source one: where the target path's rows (all but its last name) are a
	 * list in it too, each of those rows gets its own id; otherwise one id.
	 */
	public static Object generate(Map<String, Object> data, String expr, String[] path) {
		boolean text;
		if ("#{new_id}".equals(expr)) {
			text = false;
		} else if ("#{new_string_id}".equals(expr)) {
			text = true;
		} else {
			throw new IscBizException("Unknown id expression " + expr + "; use #{new_id} or #{new_string_id}.");
		}
		return ids(data, path, 0, text);
	}

	private static Object ids(Object node, String[] path, int depth, boolean text) {
		Object rows = depth < path.length - 1 && node instanceof Map ? ((Map<?, ?>) node).get(path[depth]) : null;
		if (rows instanceof Collection || rows instanceof Object[]) {
			Object[] items = rows instanceof Collection ? ((Collection<?>) rows).toArray() : (Object[]) rows;
			Object[] ids = new Object[items.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ids(items[i], path, depth + 1, text);
			}
			return ids;
		}
		if (rows instanceof Map) {
			return ids(rows, path, depth + 1, text);
		}
		long id = ID.genLongId();
		return text ? (Object) String.valueOf(id) : (Object) id;
	}
}
