// Replacement for the host platform's database: one H2 database whose tables come from the metadata files and whose first rows come from the seed files.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.Orm;

/**
 * The JDBC URL is the system property "iscx.db.url", read at first use; the default is an in-memory
 * database kept for the JVM's life. At first use the tables are created (or given their missing
 * columns) and the rows of every classpath resource "seed-rows.json" ({entity: [row, ...]}, a row
 * being {field: value}, references by id, entries as lists of rows) are saved unless a row with
 * that id is already there.
 */
public final class Store {
	public static final String URL_PROPERTY = "iscx.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:iscx;DB_CLOSE_DELAY=-1";
	public static final String SEED_FILE = "seed-rows.json";

	private static volatile String url;

	private Store() {
	}

	public static Connection connect() throws SQLException {
		if (url == null) {
			open();
		}
		return DriverManager.getConnection(url);
	}

	private static synchronized void open() throws SQLException {
		if (url != null) {
			return;
		}
		String u = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		try (Connection cn = DriverManager.getConnection(u)) {
			try (Statement st = cn.createStatement()) {
				for (MainEntityType t : EntityTypes.all()) {
					if (EntityTypes.stored(t)) {
						createTable(st, t, EntityTypes.isLongPk(t) ? "BIGINT" : "VARCHAR(255)");
					}
				}
			}
			cn.setAutoCommit(false);
			seed(cn);
			cn.commit();
		}
		url = u;
	}

	private static void createTable(Statement st, DynamicObjectType t, String pkType) throws SQLException {
		String table = EntityTypes.table(t);
		boolean entry = !(t instanceof MainEntityType);
		String pk = entry ? "fentryid" : "fid";
		st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " " + (entry ? "BIGINT" : pkType) + " NOT NULL PRIMARY KEY"
				+ (entry ? ", fid " + pkType + ")" : ")"));
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicObjectType item = EntityTypes.itemType(p);
			if (item != null) {
				if (EntityTypes.stored(item)) {
					createTable(st, item, pkType);
				}
			} else if (!"id".equals(p.getName()) && EntityTypes.stored(p)) {
				st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + EntityTypes.column(p) + " " + sqlType(p));
			}
		}
	}

	private static String sqlType(IDataEntityProperty p) {
		if (p instanceof BasedataProp) {
			return EntityTypes.isLongRef(p, null) ? "BIGINT" : "VARCHAR(255)";
		}
		switch (EntityTypes.kind(p)) {
		case "int":
			return "INT";
		case "long":
			return "BIGINT";
		case "decimal":
			return "DECIMAL(38,10)";
		case "bool":
			return "CHAR(1)";
		case "datetime":
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	private static void seed(Connection cn) throws SQLException {
		for (JSONObject file : EntityTypes.readAll(SEED_FILE)) {
			for (Map.Entry<String, Object> e : file.entrySet()) {
				MainEntityType t = Orm.type(e.getKey());
				List<DynamicObject> rows = new ArrayList<>();
				for (Object item : (JSONArray) e.getValue()) {
					DynamicObject row = toRow(t, (JSONObject) item);
					if (!Orm.exists(cn, t, row.getPkValue())) {
						rows.add(row);
					}
				}
				Orm.save(cn, rows.toArray(new DynamicObject[0]));
			}
		}
	}

	private static DynamicObject toRow(DynamicObjectType t, JSONObject values) {
		DynamicObject row = new DynamicObject(t);
		for (Map.Entry<String, Object> v : values.entrySet()) {
			IDataEntityProperty p = t.getProperties().get(v.getKey());
			DynamicObjectType item = p == null ? null : EntityTypes.itemType(p);
			if (item != null) {
				DynamicObjectCollection entries = row.getDynamicObjectCollection(p.getName());
				for (Object e : (JSONArray) v.getValue()) {
					entries.add(toRow(item, (JSONObject) e));
				}
			} else {
				row.set(v.getKey(), v.getValue());
			}
		}
		return row;
	}
}
