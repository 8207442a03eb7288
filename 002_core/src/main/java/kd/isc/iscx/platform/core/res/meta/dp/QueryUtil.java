/*
 * Helpers for setting up queries. They look up a field with a localized error, convert filter
 * values to the storage form of a field or column, and build the nested required-field map. They
 * also prepare filter lists by turning fixed filter value text into parsed JSON or compiled
 * scripts, which cast later evaluates with runtime parameters.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * 聚合查询接口配置工具
 *
 */
public class QueryUtil {
	/**
	 * Throws IscBizException naming both the field and the model instead of returning null.
	 */
	public static Field getField(StructSchema schema, String fieldName, String modelName) {
		Field f = schema.findField(fieldName);
		if (f == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段(%1$s)在数据模型(%2$s)中不存在。","QueryUtil_3","isc-iscx-platform-core",new Object[0]), fieldName, modelName));
		}
		return f;
	}
	
	/**
	 * A Script value is evaluated against params first. A list is then converted element by
	 * element into a new list, each element narrowed by the field and passed through the type's
	 * forSave. A single value is narrowed by the type and passed through forSave.
	 */
	public static Object cast(Field f, Object value, Map<String, Object> params) {
		if (value instanceof Script ) {
			value = ((Script) value).eval(params);
		}
		DataType t = f.getType();
		if (value instanceof List) {
			List<Object> list = (List<Object>)value;
			List<Object> values = new ArrayList<>(list.size());
			for (Object v : list) {
				values.add(t.forSave(f.narrow(v)));
			}
			return values;
		} else {
			return t.forSave(t.narrow(value));
		}
	}

	/**
	 * Same conversion as the Field overload, but the type comes from a database Column and list
	 * elements are narrowed by the column.
	 */
	public static Object cast(Column f, Object value, Map<String, Object> params) {
		if (value instanceof Script ) {
			value = ((Script) value).eval(params);
		}
		DataType t = f.getDataType();
		if (value instanceof List) {
			List<Object> list = (List<Object>)value;
			List<Object> values = new ArrayList<>(list.size());
			for (Object v : list) {
				values.add(t.forSave(f.narrow(v)));
			}
			return values;
		} else {
			return t.forSave(t.narrow(value));
		}
	}

	/**
	 * When result_fields names fields, only those plus every primary-key field of the output
	 * schema are required, in a TreeMap sorted by name. Without result_fields it falls back to
	 * every field of the output schema.
	 */
	static  Map<String, Object> createRequiredFieldsMap(AbstractDataModel output, List<Map<String, Object>> result_fields) {
		if (result_fields != null && !result_fields.isEmpty())
		{
			Map<String, Object> requires = new TreeMap<>();
			for (Map<String, Object> map : result_fields)
			{
				String readerField = D.s(map.get("field_name"));
				if (readerField != null)
				{
					// A plain name such as "amount" becomes {amount: 1}. A dotted name such as
					// "entry.qty" is split into ["entry", "qty"] and nested by
					// SQLUtil.addEntryProperty.
					if (readerField.indexOf('.') < 0)
					{
						requires.put(readerField, 1);
					}
					else
					{
						String[] path = readerField.split("\\.");

						SQLUtil.addEntryProperty(requires, path);
					}
				}
			}
			// Primary keys are added after the listed fields, so they are requested even when
			// result_fields omits them.
			for (Field f : output.getDataType().getPrimaryKeyFields()) {
				requires.put(f.getName(), 1);
			}
			return requires;
		}
		return createRequiredFieldsMap(output.getDataType());
	}

	/**
	 * Recurses through the schema in field order. Scalars map to 1, while struct fields and
	 * referenced entities map to nested maps of their own fields. A collection type is first
	 * unwrapped to its element type, so a list of structs nests the struct's fields.
	 */
	private static Map<String, Object> createRequiredFieldsMap(StructSchema schema) {
		int fieldCount = schema.fieldCount();
		Map<String, Object> required = new LinkedHashMap<>(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			Field f = schema.getField(i);
			DataType t = f.getType();
			if (t instanceof CollectionDataType) {
				t = ((CollectionDataType) t).getElementType();
			}
			if (t instanceof RefSchema) {
				required.put(f.getName(), createRequiredFieldsMap(((RefSchema) t).getEntity()));
			} else if (t instanceof StructSchema) {
				required.put(f.getName(), createRequiredFieldsMap((StructSchema) t));
			} else {
				required.put(f.getName(), 1);
			}
		}
		return required;
	}

	/**
	 * Changes the given filter maps in place and returns the same list. Null or empty input gives
	 * an immutable empty list.
	 */
	static List<Map<String, Object>> createFilters(List<Map<String, Object>> list)
	{
		if (list != null && !list.isEmpty())
		{
			for (Map<String, Object> i : list)
			{
				compileFilterValue(i);
			}
			return list;
		}
		return Collections.emptyList();
	}

	/**
	 * Looks at the fixed value as text. Text wrapped in square brackets is replaced by the parsed
	 * JSON, giving several values. Text wrapped in <% %> is replaced by a compiled script. Any
	 * other text, or a missing value, is left as it is.
	 */
	private static void compileFilterValue(Map<String, Object> i)
	{
		String s = D.s(i.get("filter_value_fixed"));
		if (s != null)
		{
			if ((s.startsWith("[") && (s.endsWith("]"))))
			{
				//多值
				i.put("filter_value_fixed", Script.parseJson(s));
			}
			else if ((s.startsWith("<%") && (s.endsWith("%>"))))
			{
				// Drops the two-character delimiters at each end, so "<%a+1%>" compiles "a+1".
				i.put("filter_value_fixed", Script.compile(s.substring(2, s.length() - 2)));
			}
		}
	}
}
