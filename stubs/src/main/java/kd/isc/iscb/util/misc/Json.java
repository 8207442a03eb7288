// Replacement for the base platform's Json: maps and lists to JSON text and back through fastjson, keeping key order.
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {
	private static final SerializerFeature[] COMPACT = { SerializerFeature.WriteMapNullValue,
			SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.DisableCircularReferenceDetect };

	private static final SerializerFeature[] PRETTY = { SerializerFeature.WriteMapNullValue,
			SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.DisableCircularReferenceDetect,
			SerializerFeature.PrettyFormat };

	public static String toString(Object value) {
		return toString(value, false);
	}

	/**
	 * Null values in maps are written; pretty puts one entry a line.
	 */
	public static String toString(Object value, boolean pretty) {
		return JSON.toJSONString(value, pretty ? PRETTY : COMPACT);
	}

	/**
	 * Objects come back as LinkedHashMaps in the text's key order and arrays as ArrayLists; null
	 * or blank text gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T toObject(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return (T) plain(JSON.parse(json, Feature.OrderedField));
	}

	@SuppressWarnings("unchecked")
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				map.put(e.getKey(), plain(e.getValue()));
			}
			return map;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>(((List<Object>) value).size());
			for (Object o : (List<Object>) value) {
				list.add(plain(o));
			}
			return list;
		}
		return value;
	}
}
