package kd.isc.iscx.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeMenu;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

/**
 * What the data-flow form tests share: catalogs, resources saved as their editors save them, a
 * pulling flow between two H2 databases in memory, its trigger published and run from just behind
 * the licence (which refuses to activate a trigger or create a stream), rows of a list.
 */
public final class FlowFixture {
	/** The ids of the preset resources (seed-rows.json). */
	public static final long EMPTY_QUERY_PARAMS = 1829619738544740352L, RESPONSE_OF_DATA_LOAD = 1829619738544740864L;

	private FlowFixture() {
	}

	public static FormView home() {
		return FormFixture.home();
	}

	/** The user clicks the app's menu of the id (under "iscx_run", the runtime menu); gives the list it opens. */
	public static FormView menu(String menuId) {
		FormView home = home();
		((TreeMenu) home.getControl("navigationbar")).treeMenuClick("iscx_run", menuId);
		// Catalog menus open a child named by the menu id without "iscx_run_", e.g.
		// "iscx_run_iscx_catalog_for_trigger_v3" gives "iscx_catalog_for_trigger_v3"; the other
		// menus open "bos_list".
		return home.getChild(menuId.startsWith("iscx_run_iscx_catalog") ? menuId.substring("iscx_run_".length()) : "bos_list");
	}

	/** A solution catalog under a scene of the prefix, where data flows are kept. */
	public static DynamicObject solution(String prefix) {
		return FormFixture.catalog(prefix + "_SOLUTION", CatalogType.Solution, FormFixture.catalog(prefix + "_SCENE", CatalogType.Scene, null));
	}

	/** A resource in the preset catalog of common resources. */
	public static long resource(String type, String number, Map<String, Object> details) {
		// Takes the catalog loadSingle returns for the Common kind.
		DynamicObject common = BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", CatalogType.Common.name()) });
		// Passes a mutable copy, since callers give maps from Map.of, which cannot be changed.
		return ResEditorUtil.createResource(type, number, number, "", common, new HashMap<>(details));
	}

	public static long resourceId(String number) {
		return BusinessDataServiceHelper.loadSingle("iscx_resource", "id", new QFilter[] { new QFilter("number", "=", number) }).getLong("id");
	}

	/** A data model whose fields are "name:type" or "name:type:pk". */
	public static long model(String type, String number, String... fields) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String f : fields) {
			// "ID:long:pk" gives field ID, type long, primary key; any third part marks a key, and
			// a spec without a type part throws.
			String[] p = f.split(":");
			list.add(Map.of("field", p[0], "label", p[0], "data_type", p[1], "is_primary_key", p.length > 2));
		}
		// The digest shows the first field, e.g. "#{ID}", so at least one field is needed.
		return resource(type, number, Map.of("fields", list, "digest_format", "#{" + fields[0].split(":")[0] + "}"));
	}

	/** An H2 database in memory made by the statements, with its database link and connector; gives the connector's id. */
	public static long connector(String name, String... statements) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so
		// scalar and the flow later see the tables made here.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection cn = DriverManager.getConnection(url); Statement st = cn.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		long link = save("isc_database_link", name, Map.of("database_type", "H2", "url", url));
		return save("iscx_connector", "cn_" + name, Map.of("type", "isc_database_link", "connection", link));
	}

	/** What the statement gives in the database of the name: the first value of a query, else null. */
	public static Object scalar(String name, String sql) {
		// Must build the same URL as connector, so the name selects the same database.
		try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"); Statement st = cn.createStatement()) {
			// A statement without a result set gives null.
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The content of a temporary file by its download URL. */
	public static byte[] download(String url) throws IOException {
		Map<String, String> query = new HashMap<>();
		// Every parameter must hold "="; values are taken as they stand, not decoded, and a URL
		// without a query throws.
		for (String p : new URL(url).getQuery().split("&")) {
			query.put(p.split("=")[0], p.split("=")[1]);
		}
		TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
		try (InputStream in = files.get(query.get("configKey"), query.get("id")).getInputStream()) {
			return in.readAllBytes();
		}
	}

	public static long save(String entity, String number, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", number);
		o.set("name", number);
		// Set after number and name, so values can override them.
		values.forEach(o::set);
		return D.l(save(o));
	}

	public static Object save(DynamicObject row) {
		return SaveServiceHelper.save(new DynamicObject[] { row })[0];
	}

	/**
	 * A manual flow of the prefix: node 1 pulls the rows of table ITEM (ID, NAME; one model shared
	 * by the flows) through alias "src", node 3 saves them by ID into table ITEM through alias
	 * "tar", node 2 ends.
	 */
	public static long pullFlow(String prefix) {
		long params = model("DataModel.Struct", prefix + "_PARAMS", "code:string");
		// The ITEM model is made by the first flow only and reused by later ones, so all flows
		// point at one model.
		DynamicObject shared = BusinessDataServiceHelper.loadSingle("iscx_resource", "id", new QFilter[] { new QFilter("number", "=", "ITEM") });
		long item = shared != null ? shared.getLong("id") : model("DataModel.Table", "ITEM", "ID:long:pk", "NAME:string");
		long query = resource("DataExtract.DataQuery", prefix + "_QUERY", Map.of("input", Map.of("id", params), "output", Map.of("id", item), "ts_field", "ID",
				"result_fields", List.of(Map.of("field_name", "ID"), Map.of("field_name", "NAME")), "filters", List.of()));
		long event = resource("EventModel.Manual", prefix + "_EVENT", Map.of("data_provider", Map.of("id", query)));
		long load = resource("DataLoad.TableAction", prefix + "_SAVE", Map.of("input", Map.of("id", item), "output", Map.of("id", RESPONSE_OF_DATA_LOAD),
				"data_action", "_SAVE", "batch_size", 10, "fields", List.of(Map.of("field_name", "ID", "is_candidate_key", true), Map.of("field_name", "NAME"))));
		// The end node has id 2 and the handler id 3; the edges run 1 to 3 to 2, so ids need not
		// follow the order of the flow.
		List<Object> nodes = List.of(node(1, "Starter", event, "$src", "src"), node(3, "Handler", load, "$tar", "tar"), Map.of("id", 2, "type", "End", "name", "end"));
		List<Object> edges = List.of(Map.of("id", 4, "src_node_id", 1, "dst_node_id", 3), Map.of("id", 5, "src_node_id", 3, "dst_node_id", 2));
		List<Object> connectors = List.of(Map.of("connector_number", "src", "connector_type", "isc_database_link", "connector_name", "source"),
				Map.of("connector_number", "tar", "connector_type", "isc_database_link", "connector_name", "target"));
		return resource("DataWeaver.DataFlow", prefix + "_FLOW", Map.of("define", Map.of("nodes", nodes, "edges", edges), "connectors", connectors,
				"input", Map.of("id", params)));
	}

	private static Map<String, Object> node(int id, String type, long resource, String system, String alias) {
		Map<String, Object> details = Map.of("resource", Map.of("id", resource), "connctor_binding", List.of(Map.of("system_number", system, "system_connector", alias)));
		return Map.of("id", id, "type", type, "name", "n" + id, "details", details);
	}

	/** A disabled trigger of the flow, its aliases bound to the connectors (alias, id, ...), as the trigger form saves it. */
	public static long trigger(String number, long flow, Object... connectors) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		t.set("number", number);
		t.set("name", number);
		t.set("data_flow", flow);
		DataFlow meta = ResourceUtil.getResource(flow);
		t.set("event_model", meta.getEventModel().getId());
		t.set("event_type", meta.getEventModel().getResourceType().getNumber());
		// Saved disabled; publish enables it.
		t.set("enable", "0");
		t.set("log_level", "ALL");
		// connectors holds pairs of alias and connector id; an odd count throws on the missing id.
		for (int i = 0; i < connectors.length; i += 2) {
			DynamicObject row = t.getDynamicObjectCollection("connectors").addNew();
			row.set("connector_number", connectors[i]);
			row.set("connector_ref", connectors[i + 1]);
		}
		return (Long) SaveServiceHelper.save(new DynamicObject[] { t })[0];
	}

	/** Enables the trigger: the licence refuses after its definition is published; from behind it, marks the trigger enabled. Gives the definition's id. */
	public static long publish(long trigger) {
		DynamicObject t = BusinessDataServiceHelper.loadSingle(trigger, "iscx_data_flow_trigger");
		try {
			// The licence is expected to refuse; if it lets the trigger be enabled, the test fails
			// here.
			ConnectorUtil.enable(t);
			throw new AssertionError("the licence let the trigger be enabled");
		} catch (IscBizException refused) {
			// Read again, so the save starts from the stored row and not from the object that
			// enable was given.
			t = BusinessDataServiceHelper.loadSingle(trigger, "iscx_data_flow_trigger");
			t.set("enable", "1");
			SaveServiceHelper.save(new DynamicObject[] { t });
		}
		return DataFlowTrigger.queryMaxDataFlowId(trigger);
	}

	/** Runs in this thread the stream of the definition with the parameters, saved as DataFlowEngine.createDataStream saves it; gives the stream's id. */
	public static long run(long define, Map<String, Object> params) {
		DataFlowDefine flow = DataFlowDefine.get(define);
		// A number from nanoTime keeps repeated runs distinct; the stream starts in state "C" with
		// no executions, its parameters stored as JSON.
		long stream = save("iscx_data_stream", "S" + System.nanoTime(), Map.of("data_flow_trigger", flow.getDataFlowTriggerId(), "data_flow_def", define,
				"event_type", flow.getEventType(), "version", flow.getVesion(), "state", "C", "execute_count", 0, "creator", 1L,
				"params_tag", Json.toString(params)));
		// Runs to the end in this thread before the stream's id is returned.
		DataFlowHelper.execute(BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream"));
		return stream;
	}

	public static List<String> numbers(FormView view) {
		return FormFixture.numbers(view);
	}

	/** The index of the list's row of that number. */
	public static int indexOf(BillList list, String number) {
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		for (int i = 0; i < rows.size(); i++) {
			if (number.equals(rows.get(i).getNumber())) {
				return i;
			}
		}
		// Throws and does not give -1, so a missing row fails the test at once.
		throw new AssertionError(number + " is not in the list");
	}
}
