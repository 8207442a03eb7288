/*
 * Exercises the extract service against a linked table, T_ORDER, of six rows, one of them with a
 * null CODE. Each test builds a DataExtract.DataQuery resource through query, which selects CODE
 * and QTY ordered by QTY and applies a list of filter rows built by filter. read runs the resource
 * through IscDataExtractServiceImpl with a row cap and returns one field of each result row, in
 * order.
 */
package kd.isc.iscx.platform.core.service;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C17: a data query over a table of a linked database, run by the extract service: a SELECT of
 * the result fields with the filters' brackets and links, the order and the row cap.
 */
class DataExtractServiceTest {
	private static String connector;
	private static long table;

	@BeforeAll
	static void tables() {
		StoreFixture.login();
		// Rows: A1/3, A2/9, B3/7, B4/2, A5/1, and a null code with 8; every expected list below is
		// traced from these.
		connector = LinkedDatabase.connector("extract", "CREATE TABLE T_ORDER (ID BIGINT PRIMARY KEY, CODE VARCHAR(20), QTY INT, TS TIMESTAMP)",
				"INSERT INTO T_ORDER VALUES (1, 'A1', 3, NOW()), (2, 'A2', 9, NOW()), (3, 'B3', 7, NOW()), (4, 'B4', 2, NOW()),"
						+ " (5, 'A5', 1, NOW()), (6, NULL, 8, NOW())");
		table = model("DataModel.Table", "T_ORDER", "ID:long:pk", "CODE:string", "QTY:int", "TS:datetime");
	}

	private static long query(String number, List<Map<String, Object>> filters, String sortMode) {
		Map<String, Object> details = new HashMap<>();
		details.put("input", ref(LinkedDatabase.EMPTY_QUERY_PARAMS));
		details.put("output", ref(table));
		details.put("ts_field", "TS");
		details.put("result_fields", Arrays.asList(row("field_name", "CODE"), row("field_name", "QTY")));
		details.put("order_by_fields", Arrays.asList(row("sort_field", "QTY", "sort_mode", sortMode)));
		details.put("filters", filters);
		return resource("DataExtract.DataQuery", number, details);
	}

	private static Map<String, Object> filter(String left, String column, String compare, Object value, String right, String link) {
		return row("filter_left_bracket", left, "filter_column", column, "filter_compare", compare, "filter_value_fixed", value,
				"filter_right_bracket", right, "filter_link", link);
	}

	/**
	 * Runs the query with an empty parameter map and maxCount as the cap, keeping the order the
	 * service returns.
	 */
	private static List<Object> read(long query, String field, int maxCount) {
		List<Object> values = new ArrayList<>();
		for (Map<String, Object> r : new IscDataExtractServiceImpl().query(new HashMap<>(), query, connector, maxCount)) {
			values.add(r.get(field));
		}
		return values;
	}

	@Test
	void bracketsLinksAndOrderShapeTheSelect() {
		// (CODE starts with A OR QTY > 7) AND CODE is not null, the "*" item matching every row
		long q = query("Q_ORDERS", Arrays.asList(filter("(", "CODE", "STARTS_WITH", "A", null, "OR"), filter(null, "QTY", ">", "7", ")", "AND"),
				filter(null, "CODE", "IS_NOT_NULL", null, null, "AND"), filter(null, "QTY", "=", "*", null, null)), "DESC");
		// Trace: A1, A2 and A5 start with A; QTY > 7 adds A2 and the null row, which IS_NOT_NULL
		// drops; descending by QTY gives A2 (9), A1 (3), A5 (1).
		assertEquals(Arrays.asList("A2", "A1", "A5"), read(q, "CODE", 10));
		// A cap of 2 keeps the first two of 9, 3 and 1.
		assertEquals(Arrays.asList(9, 3), read(q, "QTY", 2));
		long either = query("Q_ORDERS_OR", Arrays.asList(filter(null, "CODE", "IS_NULL", null, null, "OR"),
				filter(null, "CODE", "CONTAINS", "A", null, null)), "DESC");
		// The null code (8) plus the codes containing A (9, 3, 1), in descending order.
		assertEquals(Arrays.asList(9, 8, 3, 1), read(either, "QTY", 10));
	}

	@Test
	void moreThanAThousandRowsAreRefused() {
		long q = query("Q_ALL", new ArrayList<>(), "ASC");
		// A cap of 1001 is refused with IllegalArgumentException, while the 1000 below is
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> new IscDataExtractServiceImpl().query(new HashMap<>(), q, connector, 1001));
		// With no filters every row comes back, ascending by QTY: 1, 2, 3, 7, 8, 9.
		assertEquals(Arrays.asList(1, 2, 3, 7, 8, 9), read(q, "QTY", 1000));
	}
}
