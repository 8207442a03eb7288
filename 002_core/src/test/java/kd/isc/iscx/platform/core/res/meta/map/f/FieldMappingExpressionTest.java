/*
 * Tests EvaluatorXFactory.get, which takes a property path or a fixed value (never both, never
 * neither) and returns an evaluator run against a data map. Fixed values are plain text unless in
 * "#{...}" form, where a known name gives a computed value such as the time, the date, the tenant
 * or the user id. Path evaluators walk nested maps and fan out over lists. runOnSource tells
 * whether an evaluator may run before the target is assembled.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A field mapping's source: a dotted property path or a fixed value, where "#{...}" forms are
 * expressions.
 */
class FieldMappingExpressionTest {

	/**
	 * No path and an empty data map, so only fixed values can be evaluated.
	 */
	private static Object eval(String fixedValue) {
		return EvaluatorXFactory.get(null, fixedValue, null).eval(new HashMap<>());
	}

	@Test
	void fixedExpressionsGiveTheirValues() {
		long before = System.currentTimeMillis();
		Timestamp now = (Timestamp) eval("#{now}");
		assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
		// #{null} gives an empty string, not null.
		assertEquals("", eval("#{null}"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), eval("#{today}"));
		assertEquals("abc", eval("abc"));
		// The request context is swapped for known values and restored in finally, so other tests
		// keep their context.
		RequestContext prior = RequestContext.get();
		RequestContext.set(new RequestContext(7L, "u7", "tenant_x"));
		try {
			assertEquals("tenant_x", eval("#{tenant}"));
			assertEquals(7L, eval("#{ctx_user_id}"));
		} finally {
			RequestContext.set(prior);
		}
	}

	@Test
	void unknownExpressionsMissingFieldsAndAmbiguousSourcesAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> eval("#{yesterday}"));
		// A path and a fixed value together are rejected, as is giving neither on the next line.
		assertThrows(IllegalArgumentException.class, () -> EvaluatorXFactory.get("a", "b", null));
		assertThrows(IllegalArgumentException.class, () -> EvaluatorXFactory.get(null, null, null));
		Map<String, Object> data = new HashMap<>();
		data.put("head", null);
		// A null head makes the whole path give null.
		assertNull(EvaluatorXFactory.get("head.code", null, null).eval(data));
		// A head key absent from the map is an error rather than null.
		assertThrows(IscBizException.class, () -> EvaluatorXFactory.get("body.code", null, null).eval(data));
		data.put("head", "H1");
		// A head that is a String rather than a map cannot be walked into.
		assertThrows(UnsupportedOperationException.class, () -> EvaluatorXFactory.get("head.code", null, null).eval(data));
	}

	@Test
	void onlyNewIdExpressionsRunBeforeAssembling() {
		assertTrue(EvaluatorXFactory.get(null, "#{new_bd_material}", null).runOnSource());
		assertFalse(EvaluatorXFactory.get(null, "#{now}", null).runOnSource());
		// A plain constant is also allowed to run on the source, while #{now} is not.
		assertTrue(EvaluatorXFactory.get(null, "const", null).runOnSource());
	}

	@Test
	void propertyPathFansOutOverEntries() {
		Map<String, Object> line1 = Collections.singletonMap("no", 1);
		Map<String, Object> line2 = Collections.singletonMap("no", 2);
		Map<String, Object> data = new HashMap<>();
		data.put("head", Collections.singletonMap("code", "H1"));
		data.put("lines", Arrays.asList(line1, line2));
		assertEquals("H1", EvaluatorXFactory.get("head.code", null, null).eval(data));
		// Each entry's value comes back in list order as an Object[].
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) EvaluatorXFactory.get("lines.no", null, null).eval(data));
		// toString gives back the path as it was written.
		assertEquals("lines.no", EvaluatorXFactory.get("lines.no", null, null).toString());
	}
}
