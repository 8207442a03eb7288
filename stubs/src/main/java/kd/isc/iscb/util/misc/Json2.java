// Replacement for the base platform's Json2: any value as readable, indented JSON text, for display.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json2 {
	/**
	 * Dates are written as text; a value that fastjson cannot write is shown by its toString.
	 */
	public static String toString(Object value) {
		try {
			return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
					SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat);
		} catch (JSONException | UnsupportedOperationException e) {
			return String.valueOf(value);
		}
	}
}
