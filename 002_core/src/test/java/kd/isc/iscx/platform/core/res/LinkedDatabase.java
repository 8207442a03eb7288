package kd.isc.iscx.platform.core.res;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * What the connector tests share: an H2 database of their own in memory, reached through a
 * database link and a connector as the platform configures them, and resources saved as the
 * editors save them.
 */
public final class LinkedDatabase {
	/** The ids of the preset resources (seed-rows.json). */
	public static final long EMPTY_QUERY_PARAMS = 1829619738544740352L, RESPONSE_OF_DATA_LOAD = 1829619738544740864L;

	private LinkedDatabase() {
	}

	public static String url(String name) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
		// tables made here outlive this connection for the connector to reach.
		return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
	}

	/** Creates the database with the statements run; gives the number of its connector. */
	public static String connector(String name, String... statements) {
		// Each name is its own database; a second call with the same name fails on tables that
		// already exist.
		try (Connection cn = DriverManager.getConnection(url(name)); Statement st = cn.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		// The link is saved first, so the connector can take its primary key.
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", name);
		link.set("name", name);
		link.set("database_type", "H2");
		link.set("url", url(name));
		SaveServiceHelper.save(new DynamicObject[] { link });
		DynamicObject connector = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
		connector.set("number", "cn_" + name);
		connector.set("name", name);
		connector.set("type", "isc_database_link");
		connector.set("connection", link.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { connector });
		// The connector number is the name with "cn_" in front: "ext_db" gives "cn_ext_db".
		return "cn_" + name;
	}

	public static Object scalar(String name, String sql) {
		try (Connection cn = DriverManager.getConnection(url(name))) {
			return DbUtil.executeScalar(cn, sql, null, null);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long resource(String type, String number, Map<String, Object> details) {
		return ResEditorUtil.createResource(type, number, number, "", StoreFixture.commonCatalog(), details);
	}

	public static Map<String, Object> ref(long id) {
		Map<String, Object> ref = new HashMap<>();
		ref.put("id", id);
		return ref;
	}

	/** A data model of type DataModel.Table or DataModel.Struct; fields are "name:type" or "name:type:pk". */
	public static long model(String type, String number, String... fields) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String f : fields) {
			String[] p = f.split(":");
			Map<String, Object> field = new HashMap<>();
			field.put("field", p[0]);
			field.put("data_type", p[1]);
			// Any third part marks the key: "id:long:pk" is a primary key, "code:string" is not.
			field.put("is_primary_key", p.length > 2);
			list.add(field);
		}
		Map<String, Object> details = new HashMap<>();
		details.put("fields", list);
		return resource(type, number, details);
	}

	public static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> row = new HashMap<>();
		// Keys and values alternate, so an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put((String) keyValues[i], keyValues[i + 1]);
		}
		return row;
	}
}
