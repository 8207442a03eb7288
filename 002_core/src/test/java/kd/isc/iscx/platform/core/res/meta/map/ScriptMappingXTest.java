/*
 * Checks a batch script mapping that sees a whole batch as _srcs and _tars, paired by index.
 * resources() logs in once, makes the sx_db table connector and two struct models, and registers
 * the mapping with batch_size 2. The first test runs it inside a data flow whose script batch load
 * inserts each target row. The second runs it through the transfer service, alone and after a
 * field mapping.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.service.IscDataTransferServiceImpl;

/**
 * C16 and C19: a batch script mapping gets the records of a batch together as _srcs and _tars, in
 * a data flow (before a script batch load) and through the transfer service.
 */
class ScriptMappingXTest {
	/**
	 * Each CODE records the batch size after '#', so the output shows how the records were
	 * grouped; QTY is scaled by 10.
	 */
	private static final String SCRIPT = "for (var i = 0; i < _srcs.size(); i++) {\n"
			+ "  _tars.get(i).CODE = _srcs.get(i).code + '#' + _srcs.size();\n  _tars.get(i).QTY = _srcs.get(i).qty * 10;\n}";
	private static long in;
	private static long out;
	private static long mappingX;

	@BeforeAll
	static void resources() {
		StoreFixture.login();
		// Later looked up as "cn_sx_db", both by Connector.get and by the transfer service.
		LinkedDatabase.connector("sx_db", "CREATE TABLE T_SX (CODE VARCHAR(20) PRIMARY KEY, QTY INT)");
		in = model("DataModel.Struct", "SX_IN", "code:string", "qty:int");
		out = model("DataModel.Struct", "SX_OUT", "CODE:string", "QTY:int");
		mappingX = resource("DataMapping.ScriptMappingX", "SX_MAP", row("input", ref(in), "output", ref(out), "batch_size", 2,
				"default_script_tag", SCRIPT));
	}

	@Test
	void aFlowMapsEachBatchInOneScriptRunAndLoadsIt() {
		// The load script inserts each target row through the $tar connection and returns an
		// INSERT result object.
		long load = resource("DataLoad.ScriptBatchLoad", "SX_LOAD", row("input", ref(out), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "script_tag",
				"for (var i = 0; i < _tars.size(); i++) {\n  execute_update($tar, 'INSERT INTO T_SX VALUES (?, ?)', [_tars.get(i).CODE, _tars.get(i).QTY]);\n}\n"
						+ "({type: 'INSERT'})"));
		long event = resource("EventModel.API", "SX_API", row("data_model", ref(in)));
		Object db = Connector.get("cn_sx_db").getId();
		// The mapping node reads and writes through the same connector "db" and runs in batch
		// mode, like the load node after it.
		Map<String, Object> map = DataFlowFixture.node("2", mappingX, "$src", "db", "$tar", "db");
		map.put("batch_mode", true);
		Map<String, Object> write = DataFlowFixture.node("3", load, "$tar", "db");
		write.put("batch_mode", true);
		long define = DataFlowFixture.define("SX_T", event, new Object[] { "db", db }, Map.of(), DataFlowFixture.node("1", event), map, write,
				DataFlowFixture.node("4", null));

		Map<String, Object> state = DataFlowFixture.run(define, "EventModel.API", List.of(Map.of("code", "A", "qty", 1), Map.of("code", "B", "qty", 2),
				Map.of("code", "C", "qty", 3)));
		assertEquals("S", state.get("state"), String.valueOf(state.get("last_error")));
		assertEquals(3, state.get("completed_count"));
		// batches hold two records at most: one of two and one of one
		assertEquals("3 60 5", LinkedDatabase.scalar("sx_db", "SELECT COUNT(*) || ' ' || SUM(QTY) || ' ' || SUM(CAST(SUBSTRING(CODE, 3) AS INT)) FROM T_SX"));
	}

	@Test
	void theTransferServiceRunsTheMappingsInTurnOnTheRecordsPairedByPosition() {
		// Copies qty to QTY and fixes NOTE at "f", so the result shows what survives the script
		// mapping that runs after it.
		long fields = resource("DataMapping.FieldMapping", "SX_FIELDS", row("input", ref(in), "output", ref(out), "mapping_entries",
				Arrays.asList(row("tar_column", "QTY", "src_column", "qty"), row("tar_column", "NOTE", "fixed_value", "f"))));
		// The mappings run in list order over the same two records, so NOTE "f" is kept while the
		// script replaces QTY 1 with 10. The two records form one batch, so each CODE ends in
		// "#2".
		List<Map<String, Object>> tars = new IscDataTransferServiceImpl().mappingX(Arrays.asList(row("code", "A", "qty", 1), row("code", "B", "qty", 2)),
				Arrays.asList(fields, mappingX), "cn_sx_db", "cn_sx_db");
		// QTY is read through Number because its runtime type is not fixed here.
		List<String> mapped = tars.stream().map(t -> t.get("CODE") + " " + t.get("NOTE") + " " + ((Number) t.get("QTY")).intValue()).toList();
		assertEquals(Arrays.asList("A#2 f 10", "B#2 f 20"), mapped);
		// A single-record mapping is a batch of one, so CODE ends in "#1".
		Map<String, Object> one = new IscDataTransferServiceImpl().mapping(row("code", "C", "qty", 3), mappingX, "cn_sx_db", "cn_sx_db");
		assertEquals("C#1", one.get("CODE"));
	}
}
