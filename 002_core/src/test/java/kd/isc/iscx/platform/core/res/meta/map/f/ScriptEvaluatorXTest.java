package kd.isc.iscx.platform.core.res.meta.map.f;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Field mapping with a "<%script%>" fixed value (C15): the script runs on the source row as "src". */
class ScriptEvaluatorXTest {

	private static Map<String, Object> row(Object qty, Object customer) {
		Map<String, Object> row = new HashMap<>();
		row.put("qty", qty);
		row.put("customer", customer);
		return row;
	}

	@Test
	void compiledOnceEvaluatesEachRow() {
		// Compiled once; the same evaluator is run for each row.
		EvaluatorX e = EvaluatorXFactory.get(null, "<%src.qty * 2%>", null);
		// Whole numbers come back as Integer, not as JavaScript's double.
		assertEquals(6, e.eval(row(3, null)));
		// A fractional result stays a Double.
		assertEquals(2.5, e.eval(row(1.25, null)));
	}

	@Test
	void objectsAndArraysComeBackAsMapsAndLists() {
		// Nested objects become Maps and arrays become Lists at every depth.
		EvaluatorX e = EvaluatorXFactory.get(null, "<%({qty: src.qty, tags: [src.qty, {k: 'v'}]})%>", null);
		Map<?, ?> value = (Map<?, ?>) e.eval(row(4, null));
		assertEquals(4, value.get("qty"));
		List<?> tags = (List<?>) value.get("tags");
		assertEquals(Map.of("k", "v"), tags.get(1));
	}

	@Test
	void optionalChainingGivesNullOnMissingParent() {
		// ?. gives null instead of failing when customer is null.
		EvaluatorX e = EvaluatorXFactory.get(null, "<%src.customer?.name%>", null);
		assertNull(e.eval(row(1, null)));
		assertEquals("ACME", e.eval(row(1, Map.of("name", "ACME"))));
	}
}
