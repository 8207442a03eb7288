// Replacement for the base platform's assignment target of a script: stores a value into a variable or a property path of one.
package kd.isc.iscb.util.script.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

public class Storer {
	private final String variable;

	private final String[] path;

	/** Made by Script.asSetter: variable "$out" with path [data, rows] stands for $out.data.rows. */
	public Storer(String variable, String[] path) {
		this.variable = variable;
		this.path = path;
	}

	/** Maps missing on the way, the variable itself included, are created. */
	@SuppressWarnings("unchecked")
	public void set(Context scope, Object value) {
		if (path.length == 0) {
			scope.set(variable, value);
			return;
		}
		Object target = scope.get(variable);
		if (!(target instanceof Map)) {
			target = new LinkedHashMap<String, Object>();
			scope.set(variable, target);
		}
		for (int i = 0; i < path.length - 1; i++) {
			Map<String, Object> map = (Map<String, Object>) target;
			target = map.get(path[i]);
			if (!(target instanceof Map)) {
				target = new LinkedHashMap<String, Object>();
				map.put(path[i], target);
			}
		}
		((Map<String, Object>) target).put(path[path.length - 1], value);
	}
}
