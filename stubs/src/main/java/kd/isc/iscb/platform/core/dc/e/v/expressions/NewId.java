// Replacement for the base platform's NewId: "#{new_<entity>}", a new id for a new object of the entity (as text when the entity's ids are text), one for each row the target path goes through.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.isc.iscb.util.except.IscBizException;

public class NewId {
	/**
	 * The record is the source one: where the target path's rows (all but its last name) are a
	 * list in it too, each of those rows gets its own id; otherwise one id.
	 */
	public static Object generate(Map<String, Object> data, String expr, String[] path) {
		if (!expr.startsWith("#{new_") || !expr.endsWith("}") || expr.length() <= "#{new_}".length()) {
			throw new IscBizException("A new id is written #{new_<entity>}: " + expr);
		}
		MainEntityType entity = EntityTypes.find(expr.substring("#{new_".length(), expr.length() - 1));
		return ids(data, path, 0, entity != null && !EntityTypes.isLongPk(entity));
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
