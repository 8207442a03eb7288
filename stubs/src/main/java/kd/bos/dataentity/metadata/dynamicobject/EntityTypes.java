// Replacement for the host platform's entity metadata: reads every "entities.json" on the classpath into entity types.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Each module ships a classpath resource "entities.json": an object of entity name to
 * {"table": name (default t_&lt;entity&gt;), "pk": "long" | "text", "transient": true for a model
 * that has no table, "fields": {key: spec}}. A field spec is a type word, or an object with "type"
 * and optionally "column" (default f&lt;key&gt;), "label", "transient", "filter" (the F7 filter of a
 * reference, {"property","cp","value"}), and for entries "table" (default the owner's table, "_" and
 * the key) and "fields". Entry rows have "id" (column fentryid), "seq" and the owner's id in fid.
 * Type words: text,
 * bigtext, int, long, bool, datetime, decimal, "ref &lt;entity&gt;" (or "ref @field" when another
 * field names the entity), "mref &lt;entity&gt;" (rows with one reference "fbasedataid") and entry.
 * Files that declare the same entity add their fields to it, and its table and key type where
 * the file read first names none.
 */
public final class EntityTypes {
	public static final String FILE = "entities.json";

	private static volatile Map<String, MainEntityType> types;

	private EntityTypes() {
	}

	public static MainEntityType find(String entity) {
		return types().get(entity);
	}

	public static Collection<MainEntityType> all() {
		return types().values();
	}

	public static String kind(IDataEntityProperty p) {
		return ((DynamicProperty) p).kind;
	}

	public static String column(IDataEntityProperty p) {
		return ((DynamicProperty) p).column;
	}

	public static boolean stored(IDataEntityProperty p) {
		return ((DynamicProperty) p).stored;
	}

	public static boolean stored(DynamicObjectType type) {
		return type.stored;
	}

	public static String table(DynamicObjectType type) {
		return type.table;
	}

	public static boolean isLongPk(DynamicObjectType type) {
		return type.longPk;
	}

	public static DynamicObjectType itemType(IDataEntityProperty p) {
		return p instanceof DynamicProperty ? ((DynamicProperty) p).itemType : null;
	}

	public static Map<String, Object> filter(IDataEntityProperty p) {
		return ((DynamicProperty) p).filter;
	}

	/**
	 * The entity a reference points at; a reference typed by another field reads it from the
	 * owning row. Null when it can't be told.
	 */
	public static String target(IDataEntityProperty p, DynamicObject owner) {
		DynamicProperty d = (DynamicProperty) p;
		if (d.refField != null) {
			return owner == null ? null : owner.getString(d.refField);
		}
		return d.baseEntityId;
	}

	/** The field that names the target entity of a reference typed by another field ("ref @field"), else null. */
	public static String refField(IDataEntityProperty p) {
		return ((DynamicProperty) p).refField;
	}

	/** Whether the ids of the reference's target are numbers (also when the target is unknown). */
	public static boolean isLongRef(IDataEntityProperty p, DynamicObject owner) {
		DynamicObjectType t = find(target(p, owner));
		return t == null || t.longPk;
	}

	/** The value a new row holds for the field. */
	public static Object defaultValue(IDataEntityProperty p) {
		switch (kind(p)) {
		case "int":
			return 0;
		case "long":
			return 0L;
		case "decimal":
			return BigDecimal.ZERO;
		case "bool":
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	/** Converts a value to the field's type, as a set on the row does. */
	public static Object coerce(IDataEntityProperty p, Object v) {
		if (v == null) {
			return null;
		}
		switch (kind(p)) {
		case "int":
			return v instanceof Integer ? v : (int) toLong(v);
		case "long":
			return toLong(v);
		case "decimal":
			return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
		case "bool":
			return toBoolean(v);
		case "datetime":
			if (v instanceof Date) {
				return v;
			}
			return v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString());
		case "text":
		case "bigtext":
			return v instanceof String ? v : v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : v.toString();
		default:
			return v;
		}
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		} else if (v instanceof Number) {
			return ((Number) v).longValue();
		} else if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		} else if (v instanceof Boolean) {
			return (Boolean) v;
		} else if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static Map<String, MainEntityType> types() {
		Map<String, MainEntityType> t = types;
		if (t == null) {
			synchronized (EntityTypes.class) {
				t = types;
				if (t == null) {
					types = t = load();
				}
			}
		}
		return t;
	}

	private static Map<String, MainEntityType> load() {
		Map<String, JSONObject> specs = new LinkedHashMap<>();
		for (JSONObject file : readAll(FILE)) {
			for (Map.Entry<String, Object> e : file.entrySet()) {
				JSONObject spec = (JSONObject) e.getValue();
				JSONObject old = specs.putIfAbsent(e.getKey(), spec);
				if (old != null) {
					for (String key : new String[] { "table", "pk" }) {
						if (!old.containsKey(key) && spec.containsKey(key)) {
							old.put(key, spec.get(key));
						}
					}
					JSONObject fields = old.getJSONObject("fields");
					if (fields == null) {
						old.put("fields", fields = new JSONObject(true));
					}
					if (spec.containsKey("fields")) {
						fields.putAll(spec.getJSONObject("fields"));
					}
				}
			}
		}
		Map<String, MainEntityType> result = new LinkedHashMap<>();
		for (Map.Entry<String, JSONObject> e : specs.entrySet()) {
			JSONObject spec = e.getValue();
			MainEntityType entity = new MainEntityType();
			DynamicObjectType t = entity;
			init(t, e.getKey(), spec.getString("table"), !spec.getBooleanValue("transient"));
			t.longPk = !"text".equals(spec.getString("pk"));
			t.add(primaryKey(t.longPk, "fid"));
			addFields(t, spec.getJSONObject("fields"));
			result.put(t.name, entity);
		}
		return Collections.unmodifiableMap(result);
	}

	/** Every classpath resource of the name, parsed with its key order kept. */
	public static Collection<JSONObject> readAll(String name) {
		Collection<JSONObject> files = new java.util.ArrayList<>();
		try {
			for (URL url : Collections.list(EntityTypes.class.getClassLoader().getResources(name))) {
				try (InputStream in = url.openStream()) {
					files.add(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
		return files;
	}

	private static void init(DynamicObjectType t, String name, String table, boolean stored) {
		t.name = name;
		t.table = table == null ? "t_" + name : table;
		t.stored = stored;
	}

	private static DynamicProperty primaryKey(boolean longPk, String column) {
		DynamicProperty p = new DynamicProperty();
		p.name = "id";
		p.kind = longPk ? "long" : "text";
		p.column = column;
		return p;
	}

	private static void addFields(DynamicObjectType owner, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			owner.add(field(owner, e.getKey(), e.getValue()));
		}
	}

	private static DynamicProperty field(DynamicObjectType owner, String key, Object value) {
		JSONObject spec = value instanceof JSONObject ? (JSONObject) value : new JSONObject().fluentPut("type", value);
		String[] type = spec.getString("type").trim().split("\\s+");
		String target = type.length > 1 ? type[1] : null;
		DynamicProperty p;
		if ("ref".equals(type[0])) {
			p = new BasedataProp();
			if (target != null && target.startsWith("@")) {
				p.refField = target.substring(1);
			} else {
				p.baseEntityId = target;
			}
		} else {
			p = new DynamicProperty();
		}
		p.name = key;
		p.kind = type[0];
		p.column = spec.containsKey("column") ? spec.getString("column") : "f" + key;
		p.stored = owner.stored && !spec.getBooleanValue("transient");
		p.label = spec.getString("label");
		p.filter = spec.getJSONObject("filter");
		if ("entry".equals(p.kind) || "mref".equals(p.kind)) {
			DynamicObjectType item = new DynamicObjectType();
			String table = spec.containsKey("table") ? spec.getString("table") : owner.table + "_" + key;
			init(item, key, table, p.stored);
			item.add(primaryKey(true, "fentryid"));
			item.add(field(item, "seq", "int"));
			if ("mref".equals(p.kind)) {
				item.add(field(item, "fbasedataid", new JSONObject().fluentPut("type", "ref " + target).fluentPut("column", "fbasedataid")));
			} else {
				addFields(item, spec.getJSONObject("fields"));
			}
			p.kind = "entry";
			p.itemType = item;
		}
		return p;
	}
}
