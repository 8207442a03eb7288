// Replacement for the host platform's object store: loads, saves and deletes entity rows in the H2 store, per the metadata files.
package kd.bos.orm.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;

/**
 * Filters and order-by name fields as the rows read them: "x", "x_id", "x.id" and dotted paths
 * through references ("catalog.parent.name"), each step a left join on the target's table. Empty
 * references are stored as 0 (or null for text ids), booleans as '0'/'1'.
 */
public final class Orm {
	private Orm() {
	}

	public static MainEntityType type(String entity) {
		MainEntityType t = EntityTypes.find(entity);
		if (t == null) {
			throw new IllegalArgumentException("entity not in the metadata: " + entity);
		}
		return t;
	}

	/** The row of the id, or null. */
	public static DynamicObject find(String entity, Object pk) {
		DynamicObject[] rows = load(entity, new QFilter[] { new QFilter("id", "=", pk) }, null, 1);
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
		try (Connection cn = Store.connect()) {
			return load(cn, type(entity), filters, orderBy, top);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return load(entity, filters, null, 1).length > 0;
	}

	public static Object[] save(DynamicObject[] rows) {
		try (Connection cn = Store.connect()) {
			cn.setAutoCommit(false);
			try {
				Object[] pks = save(cn, rows);
				cn.commit();
				return pks;
			} catch (SQLException | RuntimeException e) {
				cn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Deletes the rows of the ids with their entry rows; gives the ids that were there. */
	public static List<Object> delete(String entity, Object[] pks) {
		MainEntityType t = type(entity);
		List<Object> deleted = new ArrayList<>();
		try (Connection cn = Store.connect()) {
			for (Object pk : pks) {
				Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
				id = EntityTypes.isLongPk(t) ? (Object) EntityTypes.toLong(id) : String.valueOf(id);
				for (IDataEntityProperty p : t.getProperties()) {
					DynamicObjectType item = EntityTypes.itemType(p);
					if (item != null && EntityTypes.stored(item)) {
						update(cn, "DELETE FROM " + EntityTypes.table(item) + " WHERE fid = ?", Arrays.asList(id));
					}
				}
				if (update(cn, "DELETE FROM " + EntityTypes.table(t) + " WHERE fid = ?", Arrays.asList(id)) > 0) {
					deleted.add(id);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return deleted;
	}

	/**
	 * A stored row that refers to the row of the id through a reference field, its own or one of
	 * its entry rows', as "entity id"; null when no row does.
	 */
	public static String referrer(String entity, Object pk) {
		MainEntityType target = type(entity);
		Object id = EntityTypes.isLongPk(target) ? (Object) EntityTypes.toLong(pk) : String.valueOf(pk);
		try (Connection cn = Store.connect()) {
			for (MainEntityType t : EntityTypes.all()) {
				Object owner = referrer(cn, t, target, id);
				if (owner != null) {
					return t.getName() + " " + owner;
				}
			}
			return null;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The id (fid) of a row of the type's table whose reference holds the id; an entry row's fid is its owner's. */
	private static Object referrer(Connection cn, DynamicObjectType t, MainEntityType target, Object id) throws SQLException {
		if (!EntityTypes.stored(t)) {
			return null;
		}
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType item = EntityTypes.itemType(p);
			if (item != null) {
				Object owner = referrer(cn, item, target, id);
				if (owner != null) {
					return owner;
				}
				continue;
			} else if (!(p instanceof BasedataProp) || !EntityTypes.stored(p)) {
				continue;
			}
			String sql = "SELECT fid FROM " + EntityTypes.table(t) + " WHERE " + EntityTypes.column(p) + " = ?";
			List<Object> params = new ArrayList<>(Arrays.asList(id));
			String refField = EntityTypes.refField(p);
			if (refField != null && EntityTypes.isLongPk(target)) {
				// a reference typed by another field: that field must name the entity
				sql += " AND " + EntityTypes.column(t.getProperty(refField)) + " = ?";
				params.add(target.getName());
			} else if (!target.getName().equals(EntityTypes.target(p, null))) {
				continue;
			}
			try (PreparedStatement ps = cn.prepareStatement(sql + " LIMIT 1")) {
				for (int i = 0; i < params.size(); i++) {
					ps.setObject(i + 1, params.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getObject(1);
					}
				}
			}
		}
		return null;
	}

	public static Object[] save(Connection cn, DynamicObject[] rows) throws SQLException {
		Object[] pks = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			pks[i] = save(cn, rows[i]);
		}
		return pks;
	}

	public static boolean exists(Connection cn, MainEntityType t, Object pk) throws SQLException {
		return load(cn, t, new QFilter[] { new QFilter("id", "=", pk) }, null, 1).length > 0;
	}

	private static Object save(Connection cn, DynamicObject row) throws SQLException {
		DynamicObjectType t = row.getDataEntityType();
		if (!EntityTypes.stored(t)) {
			throw new IllegalArgumentException("entity has no table: " + t.getName());
		}
		Object pk = newId(row, EntityTypes.isLongPk(t));
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		columnValues(row, columns, values);
		values.add(pk);
		String table = EntityTypes.table(t);
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
		}
		if (columns.isEmpty() || update(cn, sql.append(" WHERE fid = ?").toString(), values) == 0) {
			insert(cn, table, "fid", columns, values);
		}
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType item = EntityTypes.itemType(p);
			if (item != null && EntityTypes.stored(item)) {
				update(cn, "DELETE FROM " + EntityTypes.table(item) + " WHERE fid = ?", Arrays.asList(pk));
				int seq = 0;
				for (DynamicObject entry : row.getDynamicObjectCollection(p.getName())) {
					seq++;
					if (entry.getInt("seq") == 0) {
						entry.set("seq", seq);
					}
					List<String> cols = new ArrayList<>();
					List<Object> vals = new ArrayList<>();
					cols.add("fid");
					vals.add(pk);
					columnValues(entry, cols, vals);
					vals.add(newId(entry, true));
					insert(cn, EntityTypes.table(item), "fentryid", cols, vals);
				}
			}
		}
		return pk;
	}

	private static Object newId(DynamicObject row, boolean longPk) {
		Object pk = row.getPkValue();
		if (longPk && EntityTypes.toLong(pk) == 0L) {
			row.set("id", pk = ID.genLongId());
		} else if (!longPk && (pk == null || pk.toString().isEmpty())) {
			throw new IllegalArgumentException("a row of " + row.getDataEntityType().getName() + " needs its id");
		}
		return pk;
	}

	private static void columnValues(DynamicObject row, List<String> columns, List<Object> values) {
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			if (!"id".equals(p.getName()) && EntityTypes.stored(p) && EntityTypes.itemType(p) == null) {
				columns.add(EntityTypes.column(p));
				values.add(toColumn(p, row));
			}
		}
	}

	private static Object toColumn(IDataEntityProperty p, DynamicObject row) {
		if (p instanceof BasedataProp) {
			return row.get(p.getName() + ".id");
		}
		Object v = row.get(p.getName());
		switch (EntityTypes.kind(p)) {
		case "bool":
			return EntityTypes.toBoolean(v) ? "1" : "0";
		case "datetime":
			return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
		default:
			return v == null ? EntityTypes.defaultValue(p) : v;
		}
	}

	private static void insert(Connection cn, String table, String pkColumn, List<String> columns, List<Object> values)
			throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		for (String c : columns) {
			sql.append(c).append(", ");
		}
		sql.append(pkColumn).append(") VALUES (");
		for (int i = 0; i < values.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		update(cn, sql.append(')').toString(), values);
	}

	private static int update(Connection cn, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			return ps.executeUpdate();
		}
	}

	private static DynamicObject[] load(Connection cn, MainEntityType t, QFilter[] filters, String orderBy, int top)
			throws SQLException {
		if (!EntityTypes.stored(t)) {
			return new DynamicObject[0];
		}
		Select select = new Select(t);
		StringBuilder where = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					where.append(where.length() == 0 ? " WHERE " : " AND ").append(select.where(f));
				}
			}
		}
		StringBuilder order = new StringBuilder();
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			for (String item : orderBy.split(",")) {
				String[] words = item.trim().split("\\s+");
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append(select.column(words[0]));
				if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
					order.append(" DESC");
				}
			}
		}
		String sql = "SELECT t0.* FROM " + EntityTypes.table(t) + " t0" + select.joins + where + order
				+ (top > 0 ? " LIMIT " + top : "");
		List<DynamicObject> rows = query(cn, t, sql, select.params);
		for (DynamicObject row : rows) {
			for (IDataEntityProperty p : t.getProperties()) {
				DynamicObjectType item = EntityTypes.itemType(p);
				if (item != null && EntityTypes.stored(item)) {
					DynamicObjectCollection entries = row.getDynamicObjectCollection(p.getName());
					entries.addAll(query(cn, item, "SELECT * FROM " + EntityTypes.table(item) + " WHERE fid = ? ORDER BY fseq, fentryid",
							Arrays.asList(row.getPkValue())));
				}
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	private static List<DynamicObject> query(Connection cn, DynamicObjectType t, String sql, List<Object> params)
			throws SQLException {
		List<DynamicObject> rows = new ArrayList<>();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObject row = new DynamicObject(t);
					for (IDataEntityProperty p : t.getProperties()) {
						if (EntityTypes.stored(p) && EntityTypes.itemType(p) == null) {
							row.set(p.getName(), rs.getObject(EntityTypes.column(p)));
						}
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The joins and parameters of one SELECT. */
	private static final class Select {
		private final MainEntityType root;
		private final StringBuilder joins = new StringBuilder();
		private final Map<String, String> aliases = new HashMap<>();
		private final List<Object> params = new ArrayList<>();
		private IDataEntityProperty last;
		private boolean lastIsRef;

		Select(MainEntityType root) {
			this.root = root;
		}

		String where(QFilter f) {
			String s = condition(f);
			for (Object[] n : f.getNested()) {
				s = "(" + s + " " + n[0] + " " + where((QFilter) n[1]) + ")";
			}
			return s;
		}

		private String condition(QFilter f) {
			String column = column(f.getProperty());
			String cp = f.getCP().trim().toLowerCase();
			Object value = f.getValue();
			switch (cp) {
			case "in":
			case "not in":
				Collection<?> values = value instanceof Collection ? (Collection<?>) value
						: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				StringBuilder s = new StringBuilder(column).append(' ').append(cp.toUpperCase()).append(" (");
				for (Object v : values) {
					s.append(s.charAt(s.length() - 1) == '(' ? "?" : ", ?");
					params.add(toParam(v));
				}
				return s.append(')').toString();
			case "like":
			case "not like":
				params.add(String.valueOf(value));
				return column + " " + cp.toUpperCase() + " ?";
			case "ilike":
				params.add(String.valueOf(value));
				return "LOWER(" + column + ") LIKE LOWER(?)";
			case "=":
			case "!=":
			case "<>":
			case ">":
			case ">=":
			case "<":
			case "<=":
				if (value == null) {
					return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
				}
				params.add(toParam(value));
				return column + " " + cp + " ?";
			default:
				throw new IllegalArgumentException("unsupported operator: " + f.getCP());
			}
		}

		private Object toParam(Object value) {
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			}
			if (lastIsRef) {
				boolean longId = EntityTypes.isLongRef(last, null);
				return longId ? (Object) EntityTypes.toLong(value) : String.valueOf(value);
			}
			switch (EntityTypes.kind(last)) {
			case "bool":
				return EntityTypes.toBoolean(value) ? "1" : "0";
			case "int":
			case "long":
			case "decimal":
			case "datetime":
				return EntityTypes.coerce(last, value);
			default:
				return value instanceof String ? value : String.valueOf(value);
			}
		}

		/** The column of a field path, joining the tables of the references on the way. */
		String column(String path) {
			DynamicObjectType t = root;
			String alias = "t0";
			String[] parts = path.trim().split("\\.");
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				boolean end = i == parts.length - 1;
				IDataEntityProperty p = t.getProperties().get(part);
				if (p == null && end && part.endsWith("_id")) {
					p = t.getProperties().get(part.substring(0, part.length() - 3));
					p = p instanceof BasedataProp ? p : null;
					end = p != null;
				}
				if (p == null || EntityTypes.itemType(p) != null || !EntityTypes.stored(p)) {
					throw new IllegalArgumentException("no field " + path + " in " + root.getName());
				}
				last = p;
				lastIsRef = p instanceof BasedataProp;
				String column = alias + "." + EntityTypes.column(p);
				if (end || !lastIsRef && i == parts.length - 2 || lastIsRef && i == parts.length - 2 && "id".equals(parts[i + 1])) {
					// the last step, a text read in a locale ("name.zh_CN") or a reference's own id
					return column;
				}
				if (!lastIsRef) {
					throw new IllegalArgumentException("no field " + path + " in " + root.getName());
				}
				t = type(EntityTypes.target(p, null));
				String key = String.join(".", Arrays.copyOf(parts, i + 1));
				String next = aliases.get(key);
				if (next == null) {
					next = "t" + (aliases.size() + 1);
					aliases.put(key, next);
					joins.append(" LEFT JOIN ").append(EntityTypes.table(t)).append(' ').append(next).append(" ON ")
							.append(next).append(".fid = ").append(column);
				}
				alias = next;
			}
			throw new IllegalArgumentException("no field " + path + " in " + root.getName());
		}
	}
}
