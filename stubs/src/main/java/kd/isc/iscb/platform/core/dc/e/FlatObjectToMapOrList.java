// Replacement for the base platform's FlatObjectToMapOrList: the script function flatObjectToMapOrList(value), which turns a value into plain maps and lists.
package kd.isc.iscb.platform.core.dc.e;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FlatObjectToMapOrList implements NativeFunction {
	public FlatObjectToMapOrList() {
	}

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return convert(args[0]);
	}

	/**
	 * JSON text is parsed; an entity row becomes a map of its fields (entries as lists); arrays
	 * and collections become lists, and a map keyed "0".."n-1" (a script's array) a list too;
	 * other values stay as they are.
	 */
	private static Object convert(Object value) {
		if (value instanceof String) {
			String text = ((String) value).trim();
			return text.startsWith("{") || text.startsWith("[") ? convert(Json.toObject(text)) : value;
		}
		if (value instanceof DynamicObject) {
			DynamicObject row = (DynamicObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				Object v = row.get(p.getName());
				map.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : convert(v));
			}
			return map;
		}
		if (value instanceof Map) {
			Map<?, ?> source = (Map<?, ?>) value;
			boolean array = !source.isEmpty();
			int index = 0;
			for (Object key : source.keySet()) {
				array = array && String.valueOf(index++).equals(String.valueOf(key));
			}
			if (array) {
				return convert(source.values());
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : source.entrySet()) {
				map.put(String.valueOf(e.getKey()), convert(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				list.add(convert(item));
			}
			return list;
		}
		if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(convert(Array.get(value, i)));
			}
			return list;
		}
		return value;
	}
}
