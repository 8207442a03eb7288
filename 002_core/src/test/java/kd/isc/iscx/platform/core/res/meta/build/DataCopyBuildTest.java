/*
 * Builds data-flow resources from a data-copy scheme between two H2 databases and runs them.
 * scheme() runs once and fills the four static fields that both tests read: catalogs, an H2
 * connection type row, a source table with three rows, an empty target table, and the scheme with
 * its column mapping and its QTY > 0 filter. Each test saves a trigger of its own kind and passes
 * it, with an XDataCopyBuild, to XDataTriggerBuild.build. It then checks the flow, event and
 * trigger rows written. The manual test publishes and executes the flow; the timer test runs its
 * query.
 */
package kd.isc.iscx.platform.core.res.meta.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.service.IscDataExtractServiceImpl;

/**
 * C26: a data-copy scheme between two linked databases becomes data models, a query, a manual
 * event, a field mapping, a table load, a data flow and its trigger with connectors; the flow,
 * once published, copies the rows.
 */
class DataCopyBuildTest {
	/**
	 * Set once by scheme() and shared by both tests: the source and target module catalogs, the
	 * solution catalog under a scene, and the saved scheme row.
	 */
	private static DynamicObject srcModule;
	private static DynamicObject tarModule;
	private static DynamicObject solution;
	private static DynamicObject dataCopy;

	@BeforeAll
	static void scheme() {
		StoreFixture.login();
		// Both systems sit under the same industry, each with a module of its own; the solution
		// hangs under a scene.
		DynamicObject erp = StoreFixture.saveCatalog("dc_erp", CatalogType.Industry, null);
		srcModule = StoreFixture.saveCatalog("dc_src", CatalogType.Module, StoreFixture.saveCatalog("dc_a", CatalogType.System, erp));
		tarModule = StoreFixture.saveCatalog("dc_tar", CatalogType.Module, StoreFixture.saveCatalog("dc_b", CatalogType.System, erp));
		solution = StoreFixture.saveCatalog("dc_sol", CatalogType.Solution, StoreFixture.saveCatalog("dc_scene", CatalogType.Scene, null));

		// The connection type's id DC_H2 is what source() later stores in each link's dum_link
		// field.
		DynamicObject h2 = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		h2.set("id", "DC_H2");
		h2.set("number", "H2");
		h2.set("name", "H2 database");
		SaveServiceHelper.save(new DynamicObject[] { h2 });
		// Source rows are (1, A, 3), (2, B, 0) and (3, C, 5); the scheme's filter QTY > 0 later
		// leaves A and C.
		long src = source("dc_src_db", true, "CREATE TABLE T_DC_SRC (ID BIGINT PRIMARY KEY, CODE VARCHAR(20), QTY INT)",
				"INSERT INTO T_DC_SRC VALUES (1, 'A', 3), (2, 'B', 0), (3, 'C', 5)");
		// The target's data source gets a link that no connector reads through, so the build must
		// create one.
		long tar = source("dc_tar_db", false, "CREATE TABLE T_DC_TAR (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(20), FQTY INT)");

		dataCopy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		dataCopy.set("number", "DC_UNITS");
		dataCopy.set("name", "units");
		dataCopy.set("data_source", src);
		dataCopy.set("data_target", tar);
		dataCopy.set("source_schema", schema("T_DC_SRC", src, "ID:bigint:pk", "CODE:varchar(20)", "QTY:int"));
		dataCopy.set("target_schema", schema("T_DC_TAR", tar, "FID:bigint:pk", "FNUMBER:varchar(20)", "FQTY:int"));
		// Each row is target column, source column and candidate-key flag. Only FID from ID is
		// marked, since an empty third entry gives false.
		String[][] mapping = { { "FID", "ID", "1" }, { "FNUMBER", "CODE", "" }, { "FQTY", "QTY", "" } };
		for (String[] m : mapping) {
			DynamicObject e = dataCopy.getDynamicObjectCollection("mapping_entries").addNew();
			e.set("mapping_tar_column", m[0]);
			e.set("mapping_src_column", m[1]);
			e.set("candidate_key", !m[2].isEmpty());
		}
		// A fixed filter on the scheme itself: only source rows with QTY greater than 0 are
		// copied.
		DynamicObject filter = dataCopy.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "QTY");
		filter.set("filter_compare", ">");
		filter.set("filter_value_fixed", "0");
		SaveServiceHelper.save(new DynamicObject[] { dataCopy });
	}

	/** A data source over a database link of the H2 connection type; a link of its own when no connector reads through it yet. */
	private static long source(String name, boolean withConnector, String... statements) {
		// connector() creates the database, a link numbered by the name, and a connector cn_ plus
		// name that reads through it. The link is then reloaded by that number.
		LinkedDatabase.connector(name, statements);
		DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[] { new QFilter("number", "=", name) });
		// For the target, a second link with the same URL and a number ending in _own replaces it,
		// so no connector refers to the link the data source uses.
		if (!withConnector) {
			DynamicObject own = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
			own.set("number", name + "_own");
			own.set("name", name);
			own.set("database_type", "H2");
			own.set("url", link.get("url"));
			link = own;
		}
		link.set("dum_link", "DC_H2");
		SaveServiceHelper.save(new DynamicObject[] { link });
		// The data source points at whichever link was kept; its id is what the scheme stores as
		// source or target.
		return DataFlowFixture.save("isc_data_source", name, Map.of("dblink", link.getPkValue()));
	}

	/**
	 * Fields are name:type or name:type:pk, split on colons. group ties the schema to the data
	 * source id, and the saved id is returned.
	 */
	private static long schema(String table, long group, String... props) {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("number", table);
		meta.set("name", table);
		meta.set("full_name", table);
		meta.set("table_name", table);
		meta.set("type", "TABLE");
		meta.set("group", group);
		for (String prop : props) {
			String[] p = prop.split(":");
			DynamicObject e = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			e.set("prop_name", p[0]);
			e.set("prop_label", p[0]);
			e.set("data_type", p[1]);
			e.set("is_primary_key", p.length > 2);
		}
		return (Long) SaveServiceHelper.save(new DynamicObject[] { meta })[0];
	}

	/**
	 * Batch size is 1. The saved row is read back through DataCopyTrigger.get, so callers get the
	 * object that call gives for the new id.
	 */
	private static DynamicObject trigger(String number, String type) {
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
		trigger.set("number", number);
		trigger.set("name", number);
		trigger.set("trigger_type", type);
		trigger.set("data_copy", dataCopy);
		trigger.set("batch_size", 1);
		return DataCopyTrigger.get((Long) SaveServiceHelper.save(new DynamicObject[] { trigger })[0]);
	}

	@SuppressWarnings("unchecked")
	@Test
	void aManualSchemeBecomesAFlowThatCopiesTheRows() {
		DynamicObject copy = DataCopySchema.get(dataCopy.getLong("id"));
		XDataCopyBuild scheme = new XDataCopyBuild(copy, srcModule, tarModule, solution, Set.of(1));
		DynamicObject copyTrigger = trigger("DC_MANUAL", "manual");
		XDataTriggerBuild build = new XDataTriggerBuild(copyTrigger, scheme);
		build.build();

		DataFlow flow = ResourceUtil.getResource(build.getDataFlow().getLong("id"));
		// A manual trigger yields a flow whose event model is of type EventModel.Manual.
		assertEquals("EventModel.Manual", flow.getEventModel().getResourceType().getNumber());
		List<String> nodes = new ArrayList<>();
		// The nodes are listed in stored order: start event 1, mapping 3, load 4, and node 2 last
		// with no resource type.
		for (Map<String, Object> node : (List<Map<String, Object>>) ResourceUtil.getValue(
				ResourceUtil.getDetailsByResId(flow.getId()), "define", "nodes")) {
			nodes.add(node.get("id") + ":" + node.get("resourceType"));
		}
		assertEquals(List.of("1:EventModel.Manual", "3:DataMapping.FieldMapping", "4:DataLoad.TableAction", "2:null"), nodes);

		DynamicObject trigger = BusinessDataServiceHelper.loadSingle("iscx_data_flow_trigger", new QFilter[] { new QFilter("data_flow", "=", flow.getId()) });
		Map<String, Object> connectors = new LinkedHashMap<>();
		for (DynamicObject c : trigger.getDynamicObjectCollection("connectors")) {
			connectors.put(c.getString("connector_number"), Map.of("id", c.getLong("connector_ref_id")));
		}
		// the source link's connector is found again, one is made for the target's link
		assertEquals(Map.of("id", Connector.get("cn_dc_src_db").getId()), connectors.get("src_H2"));
		// The created connector must read through the data target's link, which source() made as
		// the _own link.
		long made = (Long) ((Map<?, ?>) connectors.get("tar_H2")).get("id");
		assertEquals(dataCopy.getLong("data_target.dblink_id"), BusinessDataServiceHelper.loadSingle(made, "iscx_connector").getLong("connection_id"));

		// published as the trigger's publisher would: the define row, then a stream of it
		Map<String, Object> json = Map.of("event", trigger.getLong("event_model_id"), "connectors", connectors, "params", Map.of(),
				"diagram", ResourceUtil.getDetailsByResId(flow.getId()));
		trigger.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { trigger });
		// The define row takes the JSON the publisher writes: the event model id, the connectors
		// by alias, empty params, and the flow's details as diagram.
		long define = DataFlowFixture.save("iscx_data_flow_define", "DC_DEF", Map.of("data_flow_trigger", trigger.getPkValue(), "log_level", "ERROR",
				"retry_interval", "1", "define_json_tag", Json.toString(json)));
		// A stream in state C with no runs yet and empty params, the same fields
		// StreamFixture.stream writes.
		long stream = DataFlowFixture.save("iscx_data_stream", "DC_S", Map.of("data_flow_trigger", trigger.getPkValue(), "data_flow_def", define,
				"event_type", "EventModel.Manual", "state", "C", "execute_count", 0, "creator", 1L, "params_tag", "{}"));
		// execute runs the stream in this thread and returns its state; the last error becomes the
		// failure message if the state is not S.
		Map<String, Object> state = DataFlowHelper.execute(BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream"));
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		// LISTAGG joins FNUMBER and FQTY per row in FID order. ID 1 gives A3, ID 2 is filtered out
		// by QTY > 0, and ID 3 gives C5.
		assertEquals("A3,C5", LinkedDatabase.scalar("dc_tar_db", "SELECT LISTAGG(FNUMBER || FQTY, ',') WITHIN GROUP (ORDER BY FID) FROM T_DC_TAR"));

		// the same start scheme again would build a second flow of that number
		assertThrows(KDBizException.class, () -> new XDataTriggerBuild(copyTrigger, scheme));
	}

	@Test
	void aTimerSchemeQueriesWithTheCopysAndItsOwnFiltersOnItsParams() {
		DynamicObject copy = DataCopySchema.get(dataCopy.getLong("id"));
		// The trigger is saved as auto, then given a schedule, a typed parameter and a filter that
		// reads the parameter. It is saved again before the build reloads it.
		DynamicObject timer = trigger("DC_TIMER", "auto");
		timer.set("schedule", "0 0 * * * ?");
		DynamicObject param = timer.getDynamicObjectCollection("params_entryentity").addNew();
		param.set("params_name", "min_qty");
		param.set("params_data_type", "int");
		param.set("params_value", "4");
		DynamicObject filter = timer.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "QTY");
		filter.set("filter_compare", ">");
		filter.set("filter_value_var", "min_qty");
		SaveServiceHelper.save(new DynamicObject[] { timer });
		XDataTriggerBuild build = new XDataTriggerBuild(DataCopyTrigger.get(timer.getLong("id")), new XDataCopyBuild(copy, srcModule, tarModule, solution, Set.of(1)));
		build.build();

		DataFlow flow = ResourceUtil.getResource(build.getDataFlow().getLong("id"));
		TimerEvent event = (TimerEvent) flow.getEventModel();
		// The trigger's cron schedule passes unchanged to the TimerEvent.
		assertEquals("0 0 * * * ?", event.getSchedule());
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle("iscx_data_flow_trigger", new QFilter[] { new QFilter("data_flow", "=", flow.getId()) });
		// The parameter's name and value reach the params rows of the data flow trigger.
		assertEquals("min_qty=4", trigger.getDynamicObjectCollection("params").get(0).getString("param_number") + "="
				+ trigger.getDynamicObjectCollection("params").get(0).getString("param_value"));
		// The query runs on the source connector with min_qty 4 and at most 10 rows.
		List<Map<String, Object>> rows = new IscDataExtractServiceImpl().query(Map.of("min_qty", 4), event.getQuery().getId(), "cn_dc_src_db", 10);
		assertEquals(List.of("C"), rows.stream().map(r -> r.get("CODE")).toList());
	}
}
