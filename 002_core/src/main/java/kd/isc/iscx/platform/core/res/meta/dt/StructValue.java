package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.LinkedHashMap;

/**
 * The value of a struct: a field of the schema is narrowed by its type as it is put, and any other
 * key (marks such as #_IGNORE_TAG, $action or $id) is kept as it is.
 */
public class StructValue extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private transient StructSchema schema;

	/**
	 * The schema must not be null, as every put asks it for the key's field.
	 */
	public StructValue(StructSchema schema) {
		this.schema = schema;
	}

	@Override
	public Object put(String key, Object value) {
		// A key the schema lacks gives no field, so its value is stored unchanged.
		Field field = schema.getField(key);
		return super.put(key, field == null ? value : field.narrow(value));
	}
}
