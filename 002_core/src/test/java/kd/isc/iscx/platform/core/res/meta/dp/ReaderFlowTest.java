/*
 * Runs whole data flows that read from a linked source database and save into a target one, then
 * checks the saved rows. resources() saves, once for the class, the source data, the models, an
 * order combination with lines and customer, the API event and the combination init. run() builds
 * its own readers, mapping, load and target database on each call, so each test counts only its
 * own summary rows. The data-read test builds its own models and runs once per batch mode.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * C13 and C9: an order pushed by its keys becomes a data combination whose entry lines and customer
 * are read from the source system, then summed by a script mapping and saved; in batch mode the
 * readers, the mapping and the load each take the records of several fibers at once.
 */
class ReaderFlowTest {
	/**
	 * Ids saved once by resources() and read by every test: src is the source connector, the rest
	 * are resource ids.
	 */
	private static long src;
	private static long order;
	private static long comb;
	private static long summary;
	private static long event;
	private static long init;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		// Source data for the traces below: order 100 has lines of 2 and 3, order 101 one line of
		// 4, the line of order 999 matches no pushed order, and no customer has id 9.
		src = Connector.get(LinkedDatabase.connector("rd_src", "CREATE TABLE T_RD_CUST (ID BIGINT PRIMARY KEY, NAME VARCHAR(20))",
				"CREATE TABLE T_RD_LINE (ID BIGINT PRIMARY KEY, ORD_ID BIGINT, QTY INT)", "INSERT INTO T_RD_CUST VALUES (7, 'Ann'), (8, 'Bob')",
				"INSERT INTO T_RD_LINE VALUES (1, 100, 2), (2, 100, 3), (3, 101, 4), (4, 999, 50)")).getId();
		order = model("DataModel.Struct", "RD_ORDER", "ID:long:pk", "CUST_ID:long");
		long line = model("DataModel.Table", "T_RD_LINE", "ID:long:pk", "ORD_ID:long", "QTY:int");
		long cust = model("DataModel.Table", "T_RD_CUST", "ID:long:pk", "NAME:string");
		// The combination hangs the line table under alias "lines" as an array and the customer
		// under "cust" as one row; readers and mapping scripts address them by these aliases.
		comb = resource("DataModel.DataComb", "RD_COMB", row("data_model", ref(order), "relations", List.of(
				row("relation_model", ref(line), "field_alias", "lines", "is_array", true), row("relation_model", ref(cust), "field_alias", "cust"))));
		summary = model("DataModel.Table", "T_RD_SUMMARY", "ID:long:pk", "CUST_NAME:string", "TOTAL:int", "BATCH:int");
		event = resource("EventModel.API", "RD_API", row("data_model", ref(order)));
		init = resource("DataWeaver.DataCombInit", "RD_INIT", row("data_model", ref(comb)));
	}

	/** The records 100 (customer 7, two lines), 101 (customer 8, a line) and 102 (no customer, no line) through the readers. */
	private static String run(String name, boolean batch) {
		// A batch size of 2 over three records gives one batch of two and one of one; the single
		// mode passes 0.
		int size = batch ? 2 : 0;
		// Lines are found by matching ORD_ID to the order's ID, the customer by matching the
		// order's CUST_ID to the customer's ID; only QTY and NAME are read.
		long entries = resource("DataExtract.EntriesRead", name + "_LINES", row("data_model", ref(comb), "entry_alias", "lines", "master_pk_field", "ID",
				"entry_fk_field", "ORD_ID", "result_fields", List.of(row("field_name", "QTY")), "batch_size", size));
		long refer = resource("DataExtract.ReferRead", name + "_CUST", row("data_model", ref(comb), "ref_alias", "cust", "master_fk_field", "CUST_ID",
				"ref_pk_field", "ID", "result_fields", List.of(row("field_name", "NAME")), "batch_size", size));
		// Sums QTY over src.lines; an order with no lines leaves t at 0.
		String sum = "var t = 0; for (var i = 0; i < src.lines.size(); i++) t += src.lines.get(i).QTY;";
		// The batch script loops over the parallel lists _srcs and _tars and writes the batch's
		// size into BATCH; the single script writes 1. A missing customer gives CUST_NAME 'none'.
		long mapping = batch ? resource("DataMapping.ScriptMappingX", name + "_MAP", row("input", ref(comb), "output", ref(summary), "batch_size", size,
				"default_script_tag", "for (var k = 0; k < _srcs.size(); k++) { var src = _srcs.get(k), tar = _tars.get(k); " + sum
						+ " tar.ID = src.ID; tar.TOTAL = t; tar.CUST_NAME = src.cust == null ? 'none' : src.cust.NAME; tar.BATCH = _srcs.size(); }"))
				: resource("DataMapping.ScriptMapping", name + "_MAP", row("input", ref(comb), "output", ref(summary),
						"default_script_tag", sum + " tar.ID = src.ID; tar.TOTAL = t; tar.CUST_NAME = src.cust == null ? 'none' : src.cust.NAME; tar.BATCH = 1;"));
		long load = resource("DataLoad.TableAction", name + "_SAVE", row("input", ref(summary), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE", "batch_size", size,
				"fields", List.of(row("field_name", "ID", "is_candidate_key", true), row("field_name", "CUST_NAME"), row("field_name", "TOTAL"), row("field_name", "BATCH"))));
		long tar = Connector.get(LinkedDatabase.connector(name, "CREATE TABLE T_RD_SUMMARY (ID BIGINT PRIMARY KEY, CUST_NAME VARCHAR(20), TOTAL INT, BATCH INT)")).getId();
		List<Map<String, Object>> nodes = List.of(DataFlowFixture.node("3", entries, "$src", "src"), DataFlowFixture.node("4", refer, "$src", "src"),
				DataFlowFixture.node("5", mapping, "$src", "src", "$tar", "tar"), DataFlowFixture.node("6", load, "$tar", "tar"));
		for (Map<String, Object> node : nodes) {
			node.put("batch_mode", batch);
		}
		// The name-id pairs bind src and tar to the two connectors, which the nodes reach through
		// their $src and $tar entries.
		long define = DataFlowFixture.define(name, event, new Object[] { "src", src, "tar", tar }, Map.of(), DataFlowFixture.node("1", event),
				DataFlowFixture.node("2", init), nodes.get(0), nodes.get(1), nodes.get(2), nodes.get(3), DataFlowFixture.node("7", null));
		Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API",
				List.of(Map.of("ID", 100L, "CUST_ID", 7L), Map.of("ID", 101L, "CUST_ID", 8L), Map.of("ID", 102L, "CUST_ID", 9L)));
		// All three records must complete; on failure, the last error becomes the assertion
		// message.
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		assertEquals(3, state.get("completed_count"));
		return (String) scalar(name, "SELECT LISTAGG(ID || ':' || CUST_NAME || ':' || TOTAL, ',') WITHIN GROUP (ORDER BY ID) FROM T_RD_SUMMARY");
	}

	@Test
	void combReadersFillTheLinesAndCustomerOfEachRecord() {
		// Trace: 100 sums 2+3=5 with Ann, 101 sums 4 with Bob, and 102 has no lines and no
		// customer 9, so it saves 0 and 'none'.
		assertEquals("100:Ann:5,101:Bob:4,102:none:0", run("rd_one", false));
	}

	@Test
	void batchNodesTakeTheRecordsOfSeveralFibersAtOnce() {
		assertEquals("100:Ann:5,101:Bob:4,102:none:0", run("rd_batch", true));
		// Two records mapped together write BATCH 2, the third alone writes 1; sorted, that is
		// 1,2,2.
		assertEquals("1,2,2", scalar("rd_batch", "SELECT LISTAGG(BATCH, ',') WITHIN GROUP (ORDER BY BATCH) FROM T_RD_SUMMARY"));
	}

	@Test
	void dataReadFindsTheRowOfEachKeyOrStopsTheRecordAndAScriptReadLabelsIt() {
		// Keys A, Z and B are pushed, and the read filters T_RD_PROD by CODE through "<%CODE%>"
		// run on each key record. Z finds no row, so its record stops: two complete and one counts
		// as omitted.
		long key = model("DataModel.Struct", "RD_KEY", "CODE:string");
		long prod = model("DataModel.Table", "T_RD_PROD", "ID:long:pk", "CODE:string", "NAME:string");
		long label = model("DataModel.Table", "T_RD_LABEL", "CODE:string:pk", "LABEL:string");
		long keys = resource("EventModel.API", "RD_KEYS", row("data_model", ref(key)));
		// The script read gets the product row as params and labels it NAME#ID, so A gives apple#1
		// and B gives bean#2.
		long script = resource("DataExtract.ScriptRead", "RD_LABEL", row("input", ref(prod), "output", ref(label),
				"default_script_tag", "src.CODE = params.CODE; src.LABEL = params.NAME + '#' + params.ID;"));
		long save = resource("DataLoad.TableAction", "RD_LABEL_SAVE", row("input", ref(label), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"fields", List.of(row("field_name", "CODE", "is_candidate_key", true), row("field_name", "LABEL"))));
		// The flow is built once per mode, each on its own database name so the label tables don't
		// mix; batch mode uses a batch size of 3 for the three keys.
		for (boolean batch : new boolean[] { false, true }) {
			String name = batch ? "rd_read_x" : "rd_read";
			long db = Connector.get(LinkedDatabase.connector(name, "CREATE TABLE T_RD_PROD (ID BIGINT PRIMARY KEY, CODE VARCHAR(5), NAME VARCHAR(20))",
					"INSERT INTO T_RD_PROD VALUES (1, 'A', 'apple'), (2, 'B', 'bean')", "CREATE TABLE T_RD_LABEL (CODE VARCHAR(5) PRIMARY KEY, LABEL VARCHAR(30))")).getId();
			long read = resource("DataExtract.DataRead", name.toUpperCase(), row("input", ref(key), "output", ref(prod), "batch_size", batch ? 3 : 0,
					"result_fields", List.of(row("field_name", "ID"), row("field_name", "CODE"), row("field_name", "NAME")),
					"filters", List.of(row("filter_column", "CODE", "filter_compare", "=", "filter_value_fixed", "<%CODE%>"))));
			Map<String, Object> node = DataFlowFixture.node("2", read, "$src", "db");
			node.put("batch_mode", batch);
			long define = DataFlowFixture.define(name, keys, new Object[] { "db", db }, Map.of(), DataFlowFixture.node("1", keys), node,
					DataFlowFixture.node("3", script, "$src", "db"), DataFlowFixture.node("4", save, "$tar", "db"), DataFlowFixture.node("5", null));
			Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", List.of(Map.of("CODE", "A"), Map.of("CODE", "Z"), Map.of("CODE", "B")));
			assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
			assertEquals(2, state.get("completed_count"));
			assertEquals(1, state.get("ommitted_count"));
			assertEquals("A:apple#1,B:bean#2", scalar(name, "SELECT LISTAGG(CODE || ':' || LABEL, ',') WITHIN GROUP (ORDER BY CODE) FROM T_RD_LABEL"));
		}
	}
}
