package kd.isc.iscx.platform.core.res.meta.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/** A query filter's fixed value: "<%expr%>" runs on the query params, "[...]" is a list of values (C1, C17). */
class QueryFilterValueTest {

	private static Map<String, Object> filter(String value) {
		Map<String, Object> f = new HashMap<>();
		f.put("filter_value_fixed", value);
		return f;
	}

	@Test
	void scriptValueRunsOnTheParamsOfEachQuery() {
		List<Map<String, Object>> filters = new ArrayList<>();
		filters.add(filter("<%from + 1%>"));
		filters.add(filter("[1, 2, 3]"));
		filters.add(filter("plain"));
		// The filters are changed in place: the <%...%> value becomes a compiled Script, and the
		// plain value stays as it is.
		QueryUtil.createFilters(filters);
		Object script = filters.get(0).get("filter_value_fixed");
		assertTrue(script instanceof Script);
		assertEquals("plain", filters.get(2).get("filter_value_fixed"));

		Map<String, Object> item = new HashMap<>();
		item.put("field", "qty");
		item.put("data_type", "long");
		Field qty = new Field(item);
		// The same compiled script for every query, each time on that query's params.
		assertEquals(42L, QueryUtil.cast(qty, script, new HashMap<>(Map.of("from", 41))));
		assertEquals(10L, QueryUtil.cast(qty, script, new HashMap<>(Map.of("from", 9))));
		// A list value is cast element by element to the field's type.
		assertEquals(List.of(1L, 2L, 3L), QueryUtil.cast(qty, filters.get(1).get("filter_value_fixed"), Map.of()));
	}
}
