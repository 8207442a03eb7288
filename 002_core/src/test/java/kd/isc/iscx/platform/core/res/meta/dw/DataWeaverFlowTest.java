/*
 * Runs data flows through DataFlowFixture against in-memory database connectors made by
 * LinkedDatabase. resources() logs in once and registers the item table model, an API event model
 * and a save action that keys rows by ID. Each test seeds its own connector with db(name) and
 * defines a flow of event, weaver node, save and a final node with no resource. It then runs
 * RECORDS through the flow and checks the run counts and the rows left in T_DW_ITEM.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;

/**
 * C12 and C11 (batch forms: C9): records compared with the target system stop in the states chosen;
 * a batch filter's script drops the rows it marks false; a filter must answer true or false.
 */
class DataWeaverFlowTest {
	/**
	 * Resource ids set in resources() and shared by both tests, so they are only valid after it
	 * runs.
	 */
	private static long item;
	private static long event;
	private static long save;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		item = model("DataModel.Table", "T_DW_ITEM", "ID:long:pk", "NAME:string", "PRICE:double");
		event = resource("EventModel.API", "DW_API", row("data_model", ref(item)));
		save = resource("DataLoad.TableAction", "DW_SAVE", row("input", ref(item), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "NAME"), row("field_name", "PRICE"))));
	}

	/**
	 * Seeds three rows that RECORDS is compared with: (1, same, 1.0), (2, old, 2.0) and (3, near,
	 * 3.0). The name also addresses the database in the scalar queries below.
	 */
	private static long db(String name) {
		return Connector.get(LinkedDatabase.connector(name, "CREATE TABLE T_DW_ITEM (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), PRICE DOUBLE)",
				"INSERT INTO T_DW_ITEM VALUES (1, 'same', 1.0), (2, 'old', 2.0), (3, 'near', 3.0)")).getId();
	}

	/**
	 * Same as DataFlowFixture.node, with batch_mode added to choose per-record or batched running.
	 */
	private static Map<String, Object> node(String id, long resource, boolean batch, String... bindings) {
		Map<String, Object> node = DataFlowFixture.node(id, resource, bindings);
		node.put("batch_mode", batch);
		return node;
	}

	/**
	 * Against the seeded rows, record 1 matches fully, 2 differs in NAME, 3 differs in PRICE by
	 * 0.005, and 4 has no row.
	 */
	private static final List<Map<String, Object>> RECORDS = List.of(Map.of("ID", 1L, "NAME", "same", "PRICE", 1.0),
			Map.of("ID", 2L, "NAME", "new", "PRICE", 2.0), Map.of("ID", 3L, "NAME", "near", "PRICE", 3.005), Map.of("ID", 4L, "NAME", "added", "PRICE", 4.0));

	@Test
	void recordsInTheChosenStatesStopAndTheOthersAreSaved() {
		long result = model("DataModel.Struct", "DW_CMP", "id:long", "state:string", "field:string", "real_value:string", "mem_value:string");
		// The same comparison and the same expectations run once per record and once in batches of
		// two.
		for (boolean batch : new boolean[] { false, true }) {
			String name = batch ? "dw_cmp_x" : "dw_cmp";
			long db = db(name);
			// Records that are NOT_EXISTS or EQUALS stop the fiber. The diff_limit of 0.01 makes
			// PRICE 3.005 count as equal to 3.0, so records 1, 3 and 4 stop and only record 2 goes
			// on to the save.
			long compare = resource("DataWeaver.DataCompare", name.toUpperCase(), row("input", ref(item), "output", ref(result), "abort_fiber_when", "NOT_EXISTS+EQUALS",
					"batch_size", batch ? 2 : 0, "fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "NAME"),
							row("field_name", "PRICE", "diff_limit", "0.01"))));
			// The flow binds the connector under "db". The compare node reads the target system
			// through $tar, and the save writes through it too.
			long define = DataFlowFixture.define(name, event, new Object[] { "db", db }, Map.of(), DataFlowFixture.node("1", event),
					node("2", compare, batch, "$tar", "db"), DataFlowFixture.node("3", save, "$tar", "db"), DataFlowFixture.node("4", null));
			Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", RECORDS);
			assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
			// Record 2 completes and 3 are omitted, so the table only changes NAME of ID 2 to
			// "new", and ID 4 is never inserted.
			assertEquals(1, state.get("completed_count"));
			assertEquals(3, state.get("ommitted_count"));
			assertEquals("1:same:1.0,2:new:2.0,3:near:3.0",
					scalar(name, "SELECT LISTAGG(ID || ':' || NAME || ':' || PRICE, ',') WITHIN GROUP (ORDER BY ID) FROM T_DW_ITEM"));
		}
	}

	@Test
	void aBatchFilterDropsTheRowsItsScriptMarksFalseAndAFilterMustAnswerTrueOrFalse() {
		long db = db("dw_flt");
		// The script gets the batch as $batch and returns one boolean per row. With batch_size 3,
		// the four records run as batches of 3 and 1, and only PRICE > 2 keeps a row.
		long keep = resource("DataWeaver.DataFilterX", "DW_KEEP", row("data_model", ref(item), "batch_size", 3, "script_tag",
				"var r = []; for (var i = 0; i < $batch.size(); i++) r.push($batch.get(i).PRICE > 2); r"));
		long define = DataFlowFixture.define("dw_flt", event, new Object[] { "db", db }, Map.of(), DataFlowFixture.node("1", event),
				node("2", keep, true, "$connection", "db"), DataFlowFixture.node("3", save, "$tar", "db"), DataFlowFixture.node("4", null));
		Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", RECORDS);
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		// Records 1 (PRICE 1.0) and 2 (PRICE 2.0) are dropped. Record 3 is saved with its new
		// PRICE, so its NAME stays "near", and record 4 is inserted as "added".
		assertEquals(2, state.get("ommitted_count"));
		assertEquals("1:same,2:old,3:near,4:added", scalar("dw_flt", "SELECT LISTAGG(ID || ':' || NAME, ',') WITHIN GROUP (ORDER BY ID) FROM T_DW_ITEM"));

		// a batch filter reaches its script's system through a connector of the flow
		long unbound = DataFlowFixture.define("dw_flt_unbound", event, new Object[0], Map.of(), DataFlowFixture.node("1", event),
				node("2", keep, true), DataFlowFixture.node("3", null));
		// The flow has no connectors and node 2 has no binding, so building the flow definition
		// fails before any run.
		IscBizException e = assertThrows(IscBizException.class, () -> DataFlowDefine.get(unbound));
		assertTrue(e.getMessage().contains("外部系统"), e.getMessage());

		// A per-record filter whose script yields NAME, a string, instead of a boolean.
		long name = resource("DataWeaver.DataFilter", "DW_NAME", row("data_model", ref(item), "script_tag", "$data.NAME"));
		long wrong = DataFlowFixture.define("dw_flt_name", event, new Object[0], Map.of(), DataFlowFixture.node("1", event),
				DataFlowFixture.node("2", name), DataFlowFixture.node("3", null));
		// One record is enough; the run is expected to end in state F rather than throw.
		state = DataFlowFixture.run(wrong, "EventModel.API", RECORDS.subList(0, 1));
		assertEquals("F", state.get("state"));
		// The failure is read from the stream log, which names node 2 and an error asking for
		// true/false.
		DynamicObject log = BusinessDataServiceHelper.loadSingle("iscx_data_stream_log", new QFilter[] { new QFilter("data_stream", "=", state.get("id")) });
		assertEquals("2", log.getString("node"));
		assertTrue(log.getString("error_tag").contains("true/false"), log.getString("error_tag"));
	}
}
