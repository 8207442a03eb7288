// Replacement for the base platform's Boid: "#{boid(field)}", the business object id of a record: the field's id, or a new id when it has none.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.bos.id.ID;
import kd.isc.iscb.util.dt.D;

public class Boid {
	public static Object generate(Map<String, Object> data, String expr) {
		Object value = Args.value(data, Args.parse(expr, "boid").get(0).split("\\."), 0);
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				values[i] = boid(values[i]);
			}
			return values;
		}
		return boid(value);
	}

	private static Object boid(Object id) {
		String text = D.s(id) == null ? "" : D.s(id).trim();
		return text.isEmpty() || "0".equals(text) ? (Object) ID.genLongId() : id;
	}
}
