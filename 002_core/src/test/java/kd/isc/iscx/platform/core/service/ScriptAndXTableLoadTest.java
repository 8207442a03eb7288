/*
 * Setup signs in, creates three tables on the sload connector and registers the SL_ROW struct
 * model that every script loader takes as input. All tests share one service instance and the
 * connector name kept in static fields. T_SLOG is shared too and keyed by CODE, so each test
 * writes its own codes (S1, B0 to B2). The script tests check how a script's last value becomes
 * the answer, and the table test checks that saving a record replaces its entry rows.
 */
package kd.isc.iscx.platform.core.service;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.service.IscDataLoadService;

/**
 * C18: the script loaders, one record and a batch of them, and a table load of a record with
 * its entry rows (xtable), through the load service.
 */
class ScriptAndXTableLoadTest {
	/**
	 * One service serves every test and is called through the IscDataLoadService interface.
	 */
	private static final IscDataLoadService SERVICE = new IscDataLoadServiceImpl();
	/**
	 * Name returned for the sload database and passed to every invoke.
	 */
	private static String connector;
	private static long unit;

	@BeforeAll
	static void tables() {
		StoreFixture.login();
		// CODE is the primary key of T_SLOG, so inserting a code that is already stored would
		// fail; each test therefore uses codes no other test writes.
		connector = LinkedDatabase.connector("sload", "CREATE TABLE T_SLOG (CODE VARCHAR(20) PRIMARY KEY, QTY INT)",
				"CREATE TABLE T_XORDER (ID BIGINT PRIMARY KEY, CODE VARCHAR(20), NOTE VARCHAR(20))",
				"CREATE TABLE T_XLINE (LINE_ID BIGINT PRIMARY KEY, ORDER_ID BIGINT, QTY INT)");
		unit = model("DataModel.Struct", "SL_ROW", "CODE:string", "QTY:int");
	}

	/**
	 * Builds a script load of the given type, with SL_ROW as input, the shared load response as
	 * output and the script text under script_tag, and returns the resource id.
	 */
	private static long script(String type, String number, String script) {
		return resource(type, number, row("input", ref(unit), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "script_tag", script));
	}

	private static Object qty(String code) {
		return scalar("sload", "SELECT QTY FROM T_SLOG WHERE CODE = '" + code + "'");
	}

	@Test
	void aScriptLoadWritesTheRecordAndAnswersWithTheMapItGives() {
		// The script inserts the record's CODE and QTY, and its last expression, an object
		// literal, is the map the load answers with.
		long load = script("DataLoad.ScriptLoad", "SL_ONE", "execute_update($tar, 'INSERT INTO T_SLOG VALUES (?, ?)', [tar.CODE, tar.QTY]);\n"
				+ "({id: tar.CODE, type: 'INSERT'})");
		Map<String, Object> answer = SERVICE.invoke(row("CODE", "S1", "QTY", 4), load, connector);
		assertEquals(Map.of("id", "S1", "type", "INSERT"), answer);
		assertEquals(4, qty("S1"));

		// This script's value is a string rather than a map, so the invoke is refused with
		// IscBizException.
		long wrong = script("DataLoad.ScriptLoad", "SL_TEXT", "'done'");
		assertThrows(IscBizException.class, () -> SERVICE.invoke(row("CODE", "S2"), wrong, connector));
	}

	@Test
	void aScriptBatchLoadAnswersEachRecordOfItsBatch() {
		// _tars holds the records of the batch; the script inserts each record and returns an
		// array with one answer per record, in order.
		long batch = script("DataLoad.ScriptBatchLoad", "SL_BATCH", "var r = [];\nfor (var i = 0; i < _tars.size(); i++) {\n"
				+ "  execute_update($tar, 'INSERT INTO T_SLOG VALUES (?, ?)', [_tars.get(i).CODE, _tars.get(i).QTY]);\n"
				+ "  r.push({id: _tars.get(i).CODE, type: 'INSERT'});\n}\nr");
		// one record goes through the batch path as a batch of one
		assertEquals("B0", SERVICE.invoke(row("CODE", "B0", "QTY", 0), batch, connector).get("id"));
		// Two records give two answers in input order, and B2 is stored with QTY 2.
		List<Map<String, Object>> answers = SERVICE.invokeX(Arrays.asList(row("CODE", "B1", "QTY", 1), row("CODE", "B2", "QTY", 2)), batch, connector);
		assertEquals(Arrays.asList("B1", "B2"), Arrays.asList(answers.get(0).get("id"), answers.get(1).get("id")));
		assertEquals(2, qty("B2"));

		// A single map rather than an array answers every record: with two records, _tars.size()
		// is 2 and both answers read "kept 2".
		long one = script("DataLoad.ScriptBatchLoad", "SL_BATCH_ONE", "({type: 'NOP', message: 'kept ' + _tars.size()})");
		List<Map<String, Object>> same = SERVICE.invokeX(Arrays.asList(row("CODE", "C1"), row("CODE", "C2")), one, connector);
		assertEquals(Arrays.asList("kept 2", "kept 2"), Arrays.asList(same.get(0).get("message"), same.get(1).get("message")));
		// One answer for two records is refused with IscBizException.
		long fewer = script("DataLoad.ScriptBatchLoad", "SL_BATCH_FEWER", "[{type: 'NOP'}]");
		assertThrows(IscBizException.class, () -> SERVICE.invokeX(Arrays.asList(row("CODE", "D1"), row("CODE", "D2")), fewer, connector));
	}

	@Test
	void anXTableLoadSavesTheRecordAndReplacesItsEntryRows() {
		long order = model("DataModel.Table", "T_XORDER", "ID:long:pk", "CODE:string", "NOTE:string");
		long line = model("DataModel.Table", "T_XLINE", "LINE_ID:long:pk", "ORDER_ID:long", "QTY:int");
		// The combined model puts the T_XLINE rows of an order under the alias lines, as a list
		// because is_array is true.
		long comb = resource("DataModel.DataComb", "XORDER_COMB", row("data_model", ref(order), "relations",
				Arrays.asList(row("relation_model", ref(line), "field_alias", "lines", "is_array", true))));
		// lines.LINE_ID and lines.QTY address fields of the entry rows; CODE is the candidate key
		// that decides insert or update.
		List<Map<String, Object>> fields = Arrays.asList(row("field_name", "ID"), row("field_name", "CODE", "is_candidate_key", true), row("field_name", "NOTE"),
				row("field_name", "lines.LINE_ID"), row("field_name", "lines.QTY"));
		// entryTableFkFields maps lines to ORDER_ID, the T_XLINE column that ties a line row to
		// its order.
		long load = resource("DataLoad.XTableAction", "XT_SAVE", row("input", ref(comb), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"fields", fields, "entryTableFkFields", Map.of("lines", "ORDER_ID")));

		// X1 is new, so it is inserted with its two lines; their QTY sum to 2 + 3 = 5 under
		// ORDER_ID 1.
		Map<String, Object> first = SERVICE.invoke(row("ID", 1L, "CODE", "X1", "NOTE", "a", "lines", Arrays.asList(row("LINE_ID", 11L, "QTY", 2),
				row("LINE_ID", 12L, "QTY", 3))), load, connector);
		assertEquals("INSERT", first.get("type"));
		assertEquals(5, ((Number) scalar("sload", "SELECT SUM(QTY) FROM T_XLINE WHERE ORDER_ID = 1")).intValue());
		Map<String, Object> again = SERVICE.invoke(row("ID", 1L, "CODE", "X1", "NOTE", "b", "lines", Arrays.asList(row("LINE_ID", 13L, "QTY", 7))), load, connector);
		assertEquals("UPDATE", again.get("type"));
		assertEquals("13:7", scalar("sload", "SELECT LISTAGG(LINE_ID || ':' || QTY) FROM T_XLINE WHERE ORDER_ID = 1"));

		// A record with neither NOTE nor lines is refused with IscBizException.
		assertThrows(IscBizException.class, () -> SERVICE.invoke(row("ID", 2L, "CODE", "X2"), load, connector));
		// The same load with a batch_size of 10 is used to check the batch path.
		long batch = resource("DataLoad.XTableAction", "XT_BATCH", row("input", ref(comb), "output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD), "data_action", "_SAVE",
				"batch_size", 10, "fields", fields, "entryTableFkFields", Map.of("lines", "ORDER_ID")));
		// invokeX on this batch load throws UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> SERVICE.invokeX(Arrays.asList(row("ID", 3L, "CODE", "X3", "NOTE", null)), batch, connector));
	}
}
