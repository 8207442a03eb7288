// Stand-in for the host platform's DynamicObject: one row of an entity or entry, typed by the metadata files.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.Orm;

/**
 * A reference field "x" holds a row (loaded from the store when first read) or its id, and also
 * reads as "x_id" (0 when empty) and through dotted paths such as "x.name". Names the type does
 * not declare read as null and keep what is set under them.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			Object value = EntityTypes.defaultValue(p);
			if (value != null) {
				values.put(p.getName(), value);
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p instanceof BasedataProp) {
			return reference(p);
		} else if (p != null) {
			return EntityTypes.itemType(p) != null ? getDynamicObjectCollection(name) : values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			IDataEntityProperty head = type.getProperties().get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof BasedataProp) {
				if ("id".equals(rest)) {
					return referenceId(head);
				}
				DynamicObject o = (DynamicObject) reference(head);
				return o == null ? null : o.get(rest);
			} else if (head != null) {
				// a text read in a locale, as "name.zh_CN"
				return values.get(head.getName());
			}
		}
		IDataEntityProperty ref = referenceOfId(name);
		return ref != null ? referenceId(ref) : values.get(name);
	}

	@SuppressWarnings("unchecked")
	public void set(String name, Object value) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null) {
			p = referenceOfId(name);
			if (p == null) {
				values.put(name, value);
				return;
			}
		}
		if (p instanceof BasedataProp) {
			values.put(p.getName(), value instanceof DynamicObject ? value : referenceValue(p, value));
		} else if (EntityTypes.itemType(p) != null) {
			DynamicObjectCollection rows = getDynamicObjectCollection(name);
			if (value != rows) {
				rows.clear();
				if (value != null) {
					rows.addAll((Collection<DynamicObject>) value);
				}
			}
		} else {
			values.put(name, EntityTypes.coerce(p, value));
		}
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public int getInt(String name) {
		return (int) EntityTypes.toLong(get(name));
	}

	public long getLong(String name) {
		return EntityTypes.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return EntityTypes.toBoolean(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object rows = values.get(name);
		if (rows == null) {
			IDataEntityProperty p = type.getProperties().get(name);
			DynamicObjectType item = p == null ? null : EntityTypes.itemType(p);
			if (item != null) {
				values.put(name, rows = new DynamicObjectCollection(item));
			}
		}
		return (DynamicObjectCollection) rows;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}

	/** The reference field "x" of a name "x_id". */
	private IDataEntityProperty referenceOfId(String name) {
		if (!name.endsWith("_id")) {
			return null;
		}
		IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
		return p instanceof BasedataProp ? p : null;
	}

	private Object reference(IDataEntityProperty p) {
		Object v = values.get(p.getName());
		if (v == null || v instanceof DynamicObject) {
			return v;
		}
		String target = EntityTypes.target(p, this);
		DynamicObject row = target == null || EntityTypes.find(target) == null ? null : Orm.find(target, v);
		if (row != null) {
			values.put(p.getName(), row);
		}
		return row;
	}

	private Object referenceId(IDataEntityProperty p) {
		Object v = values.get(p.getName());
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v != null ? v : EntityTypes.isLongRef(p, this) ? (Object) 0L : null;
	}

	private Object referenceValue(IDataEntityProperty p, Object id) {
		if (id == null) {
			return null;
		} else if (EntityTypes.isLongRef(p, this)) {
			long v = EntityTypes.toLong(id);
			return v == 0L ? null : (Object) v;
		}
		String v = id.toString();
		return v.isEmpty() ? null : v;
	}
}
