/*
 * Exercises the load service against T_UNIT, whose CODE column is unique and marked as the
 * candidate key by each loader. loader builds a DataLoad.TableAction with an action and a batch
 * size. invoke loads one row and invokeX a list, each result carrying a type of INSERT, UPDATE or
 * NOP, and name reads back the stored NAME to confirm the write.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C18: a table load through the load service, row by row and in batches: a row is inserted, then
 * found by its candidate key and updated.
 */
class DataTableLoadTest {
	private static String connector;
	private static long table;

	@BeforeAll
	static void tables() {
		StoreFixture.login();
		connector = LinkedDatabase.connector("load", "CREATE TABLE T_UNIT (ID BIGINT PRIMARY KEY, CODE VARCHAR(20) UNIQUE, NAME VARCHAR(50))");
		table = model("DataModel.Table", "T_UNIT", "ID:long:pk", "CODE:string", "NAME:string");
	}

	private static long loader(String number, String action, int batchSize) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ref(table));
		details.put("output", ref(LinkedDatabase.RESPONSE_OF_DATA_LOAD));
		details.put("data_action", action);
		details.put("batch_size", batchSize);
		// Marks CODE as the candidate key by which an existing row is found.
		details.put("fields", Arrays.asList(row("field_name", "ID"), row("field_name", "CODE", "is_candidate_key", true), row("field_name", "NAME")));
		return resource("DataLoad.TableAction", number, details);
	}

	private static Object name(String code) {
		return scalar("load", "SELECT NAME FROM T_UNIT WHERE CODE = '" + code + "'");
	}

	@Test
	void aRowIsInsertedThenUpdatedByItsKey() {
		long save = loader("L_SAVE", "_SAVE", 1);
		IscDataLoadServiceImpl service = new IscDataLoadServiceImpl();
		Map<String, Object> first = service.invoke(row("ID", 1L, "CODE", "KG", "NAME", "kilo"), save, connector);
		assertEquals("INSERT", first.get("type"));
		assertEquals(1L, first.get("id"));
		// The same CODE, KG, a second time: the row is found and updated, and NAME becomes
		// kilogram.
		Map<String, Object> second = service.invoke(row("ID", 1L, "CODE", "KG", "NAME", "kilogram"), save, connector);
		assertEquals("UPDATE", second.get("type"));
		assertEquals("kilogram", name("KG"));

		// An insert-only loader meeting the existing KG, even with another ID, writes nothing and
		// reports NOP.
		Map<String, Object> again = service.invoke(row("ID", 9L, "CODE", "KG", "NAME", "x"), loader("L_INSERT", "_INSERT", 1), connector);
		assertEquals("NOP", again.get("type"));
		assertEquals("kilogram", name("KG"));
		// The row with ID 2 and CODE G, which has no NAME, must be refused with IscBizException by
		// the save loader.
		assertThrows(IscBizException.class, () -> service.invoke(row("ID", 2L, "CODE", "G"), save, connector));
	}

	@Test
	void aBatchSortsItsRowsIntoInsertsAndUpdates() {
		IscDataLoadServiceImpl service = new IscDataLoadServiceImpl();
		// Seeds M = metre with a batch size of 0, so that the batch below meets one existing code
		// and one new code.
		service.invoke(row("ID", 10L, "CODE", "M", "NAME", "metre"), loader("L_ONE", "_SAVE", 0), connector);
		List<Map<String, Object>> results = service.invokeX(Arrays.asList(row("ID", 10L, "CODE", "M", "NAME", "meter"),
				row("ID", 11L, "CODE", "CM", "NAME", "centimetre")), loader("L_BATCH", "_SAVE", 5), connector);
		// Results keep the input order: M exists and is updated, and CM is new and inserted.
		assertEquals("UPDATE", results.get(0).get("type"));
		assertEquals("INSERT", results.get(1).get("type"));
		assertEquals("meter", name("M"));
		assertEquals("centimetre", name("CM"));
	}
}
