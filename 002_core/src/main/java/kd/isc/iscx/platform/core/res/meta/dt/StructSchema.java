/*
 * Describes a record type as an ordered list of named fields, built either from a metadata map
 * holding a "fields" list or from ready Field objects. Both constructors fill a name index, reject
 * field lists whose names collide, and collect the primary key fields. Lookups then go through the
 * index, and dotted paths descend into nested structs, references, lists and multi-language
 * strings. narrow turns an incoming Map into a StructValue bound to this schema.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class StructSchema implements DataType {
	/**
	 * Fields in the order given, exposed read-only.
	 */
	private List<Field> fields;
	/**
	 * Every field flagged as primary key, in field order; findPrimaryKey assigns it, or the
	 * empty-metadata branch sets it empty.
	 */
	private List<Field> pk_fields;
	/**
	 * Name-to-field index for top-level fields only; dotted names are resolved by findField, not
	 * by a direct lookup here.
	 */
	private Map<String, Field> mapping;
	/**
	 * The single key field when exactly one field is flagged; null for no key or for a composite
	 * key.
	 */
	private Field primaryKey;

	@SuppressWarnings("unchecked")
	public StructSchema(Map<String, Object> field) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) field.get("fields");
		// A missing or empty "fields" list yields an empty schema instead of an error, so
		// getPrimaryKey returns null and every lookup misses.
		if (list == null || list.isEmpty()) {
			this.fields = Collections.emptyList();
			this.mapping = Collections.emptyMap();
			this.pk_fields = Collections.emptyList();
			this.primaryKey = null;
		} else {
			List<Field> fields = new ArrayList<Field>(list.size());
			Map<String, Field> mapping = new HashMap<String, Field>(list.size());
			initFieldMapping(list, fields, mapping);
			// Must run after the index is filled: two items with the same name collapse into one
			// map entry, so a map smaller than the list means a duplicate.
			checkDuplicatedFields(fields, mapping);

			// 判断是否只有单字段主键
			this.primaryKey = findPrimaryKey(fields);

			this.mapping = mapping;
			this.fields = Collections.unmodifiableList(fields);
		}
	}

	/**
	 * The given list is wrapped, not copied, and the index shares the same Field objects.
	 */
	public StructSchema(List<Field> fields) {
		Map<String, Field> mapping = new HashMap<String, Field>(fields.size());
		initFieldMapping(fields, mapping);
		checkDuplicatedFields(fields, mapping);

		this.primaryKey = findPrimaryKey(fields);

		this.mapping = mapping;
		this.fields = Collections.unmodifiableList(fields);
	}

	/**
	 * Also assigns pk_fields as a side effect, so each constructor must call it before the schema
	 * is used. Example: two flagged fields give pk_fields of size 2 and a null return value.
	 */
	private Field findPrimaryKey(List<Field> fields) {
		List<Field> pks = new ArrayList<>(3);
		for (Field f : fields) {
			if (f.isPrimaryKey()) {
				pks.add(f);
			}
		}
		pk_fields = Collections.unmodifiableList(pks);
		if (pks.size() == 1) {
			return pks.get(0);
		} else {
			return null;
		}
	}

	private void checkDuplicatedFields(List<Field> fields, Map<String, Field> mapping) {
		if (mapping.size() != fields.size()) {
			throw new IscBizException(
					ResManager.loadKDString("字段列表中存在重复字段。", "StructSchema_0", "isc-iscx-platform-core", new Object[0]));
		}
	}

	private void initFieldMapping(List<Map<String, Object>> list, List<Field> fields, Map<String, Field> mapping) {
		for (Map<String, Object> item : list) {
			Field f = new Field(item);
			fields.add(f);
			mapping.put(f.getName(), f);
		}
	}

	private void initFieldMapping(List<Field> fields, Map<String, Field> mapping) {
		for (Field f : fields) {
			mapping.put(f.getName(), f);
		}
	}

	/**
	 * 一个对象可能存在多个主键字段，返回所有主键字段
	 */
	public List<Field> getPrimaryKeyFields() {
		return this.pk_fields;
	}

	public Field getPrimaryKey() {
		return primaryKey;
	}

	public List<Field> getFields() {
		return this.fields;
	}

	public int fieldCount() {
		return this.fields.size();
	}

	public Field getField(int index) {
		return this.fields.get(index);
	}

	public Field findField(String name) {
		return recursionFindField(name, this.mapping);
	}

	/**
	 * Resolves one dot-separated segment per call. For "entries.material.name" it looks up
	 * "entries" here, builds the child index from that field's type, and recurses with
	 * "material.name". A missing segment at any level returns null.
	 */
	private Field recursionFindField(String name, Map<String, Field> fieldsMapping) {
		// "."分割字段名，验证存在性
		String[] fs = name.split("\\.");

		if (fs.length == 1) {
			return fieldsMapping.get(name);
		} else {
			Field f = fieldsMapping.get(fs[0]);
			if (f == null) {
				return null;
			}
			Map<String, Field> mapping = null;
			// A multiple field is expected to carry a ListType, and its element type holds the
			// child fields.
			if (f.isMultiple()) {
				ListType children = (ListType) f.getType();
				mapping = getChildrenFields(children.getElementType());
			} else {
				mapping = getChildrenFields(f.getType());
			}
			String suffixName = name.substring(name.indexOf('.') + 1);
			return recursionFindField(suffixName, mapping);
		}
	}

	/**
	 * Child fields come from a nested struct, from the entity a reference points to, or from the
	 * generated fields of a multi-language string. Any other type gives an empty map, so the next
	 * lookup in the path returns null.
	 */
	private Map<String, Field> getChildrenFields(DataType type) {
		List<Field> fieldList = new ArrayList<>();
		if (type instanceof StructSchema) {
			fieldList = ((StructSchema) type).getFields();
		} else if (type instanceof RefSchema) {
			fieldList = ((RefSchema) type).getEntity().getFields();
		} else if (type instanceof MultiLangStringTypeX) {
			for (Map<String, Object> map : ResourceUtil.buildMultiStringFieldMap()) {
				fieldList.add(new Field(map));
			}
		}
		Map<String, Field> result = new HashMap<>(fieldList.size());
		for (Field f : fieldList) {
			result.put(f.getName(), f);
		}
		return result;
	}

	/**
	 * Unlike findField, no dot splitting happens here, so only top-level names match.
	 */
	public Field getField(String name) {

		return mapping.get(name);
	}

	public boolean containsField(String name) {
		return mapping.containsKey(name);
	}

	/**
	 * 把来自外部的数据(Object)转为 StructValue。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StructValue narrow(Object outerValue) {
		// A null input stays null. A Map is copied entry by entry into a new StructValue through
		// put. Any other type raises IllegalArgumentException naming its class.
		if (outerValue == null) {
			return null;
		} else if (outerValue instanceof Map) {
			StructValue struct = new StructValue(this);
			for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>) ((Map) outerValue).entrySet()) {
				struct.put(e.getKey(), e.getValue());
			}
			return struct;
		} else {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("输入对象的类型是“%s”，不能作为“结构”的赋值。", "StructSchema_3",
							"isc-iscx-platform-core", new Object[0]), outerValue.getClass().getName()));
		}
	}

	@Override
	public Object forSave(Object innerValue) {
		// Struct values cannot be converted for saving through this type, and calling this always
		// throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the value unchanged.
	 */
	public Object forJson(Object object) {
		return object;
	}

	@Override
	public String toString() {
		return "STRUCT";
	}

}
