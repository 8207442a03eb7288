/*
 * Tests StructSchema, which is built from a map holding a "fields" list of field maps made by
 * field(). The tests check three things: narrow converting an input map's values to the declared
 * types, the constructor rejecting bad definitions, and findField resolving dotted paths. Each
 * call to order() rebuilds the schema the tests share. The last test checks that Field type names
 * survive a round trip through a type object.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;

/**
 * The data-model schema built from resource details: values narrowed to the declared types, and
 * dotted field paths resolved through structs, entries and references.
 */
class StructSchemaRulesTest {

	/**
	 * Builds an insertion-ordered field map whose label copies the name. The extra arguments are
	 * read as key/value pairs, so an odd count fails at more[i + 1] and a non-String key fails the
	 * cast. A later pair overwrites an earlier key, including field, label or data_type.
	 */
	static Map<String, Object> field(String name, String type, Object... more) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("field", name);
		f.put("label", name);
		f.put("data_type", type);
		for (int i = 0; i < more.length; i += 2) {
			f.put((String) more[i], more[i + 1]);
		}
		return f;
	}

	/**
	 * Wraps the fields in a single-entry map under "fields", the same shape that the nested
	 * ENTRIES and REF fields carry in order().
	 */
	static Map<String, Object> fields(Object... fields) {
		return Collections.singletonMap("fields", Arrays.asList(fields));
	}

	/**
	 * Covers each scalar type, an ENUM whose key "A" has the label "Alpha", an ENTRIES field with
	 * nested fields, and a REF keyed by its own primary key cid. is_multiple is given as the
	 * string "1" on tags and as Boolean true on lines, and the test below expects both to count.
	 */
	private static StructSchema order() {
		return new StructSchema(fields(
				field("id", "long", "is_primary_key", true),
				field("name", "string"),
				field("qty", "int"),
				field("price", "decimal"),
				field("at", "datetime"),
				field("day", "date"),
				field("ok", "bit"),
				field("tags", "varchar", "is_multiple", "1"),
				field("kind", "ENUM", "enum_values", Collections.singletonMap("A", "Alpha")),
				field("lines", "ENTRIES", "is_multiple", true, "fields", Arrays.asList(field("no", "int"), field("amount", "double"))),
				field("customer", "REF", "fields", Arrays.asList(field("cid", "long", "is_primary_key", true), field("cname", "string")))));
	}

	@Test
	void narrowsEachValueToItsDeclaredTypeAndKeepsMarks() {
		Map<String, Object> line = new HashMap<>();
		line.put("no", "2");
		line.put("amount", "2.5");
		Map<String, Object> in = new LinkedHashMap<>();
		in.put("id", "7");
		in.put("name", 12);
		in.put("qty", "3");
		in.put("price", "1.50");
		in.put("at", "2024-01-31 10:20:30");
		in.put("day", "2024-02-03 08:00:00");
		in.put("ok", "1");
		in.put("tags", "x");
		in.put("kind", "alpha");
		in.put("lines", Collections.singletonList(line));
		in.put("customer", "42");
		// "$id" is not declared; the test expects it kept unchanged and placed last.
		in.put("$id", 5);

		Map<String, Object> v = order().narrow(in);

		assertEquals(7L, v.get("id"));
		// The Integer 12 on a string field is expected to come back as the text "12".
		assertEquals("12", v.get("name"));
		assertEquals(3, v.get("qty"));
		assertEquals(new BigDecimal("1.50"), v.get("price"));
		assertEquals(Timestamp.valueOf("2024-01-31 10:20:30"), v.get("at"));
		// A datetime string on a date field is expected to lose its time part.
		assertEquals(java.sql.Date.valueOf("2024-02-03"), v.get("day"));
		assertEquals(Boolean.TRUE, v.get("ok"));
		// A single value on a multiple field is expected to be wrapped into a one-element list.
		assertEquals(Collections.singletonList("x"), v.get("tags"));
		// The input "alpha" differs in case from the label "Alpha", yet it is expected to narrow
		// to the key "A".
		assertEquals("A", v.get("kind"));
		Map<?, ?> narrowedLine = (Map<?, ?>) ((List<?>) v.get("lines")).get(0);
		assertEquals(2, narrowedLine.get("no"));
		assertEquals(2.5d, narrowedLine.get("amount"));
		// A plain "42" on a REF field is expected to be narrowed to the type of the reference's
		// primary key cid (long).
		assertEquals(42L, v.get("customer"));
		assertEquals(5, v.get("$id"));
		// The output keys follow the input order, which here equals the declared order.
		assertEquals(Arrays.asList("id", "name", "qty", "price", "at", "day", "ok", "tags", "kind", "lines", "customer", "$id"),
				Arrays.asList(v.keySet().toArray()));
		assertNull(order().narrow(null));
	}

	@Test
	void rejectsDuplicateFieldsUnknownTypesKeylessReferencesAndNonMapValues() {
		// A duplicate field name raises IscBizException, while the other definition errors below
		// raise IllegalArgumentException.
		assertThrows(IscBizException.class, () -> new StructSchema(fields(field("id", "long"), field("name", "string"), field("id", "int"))));
		// Scalar type names are matched by case: "int" is accepted in order() but "INT" is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> new StructSchema(fields(field("qty", "INT"))));
		// A REF whose nested fields have no primary key is rejected.
		assertThrows(IllegalArgumentException.class, () -> new StructSchema(fields(field("c", "REF", "fields", Arrays.asList(field("cid", "long"))))));
		assertThrows(IllegalArgumentException.class, () -> order().narrow("7"));
		// A failed number conversion surfaces as NumberFormatException without being wrapped.
		assertThrows(NumberFormatException.class, () -> order().narrow(Collections.singletonMap("qty", "three")));
	}

	@Test
	void findsDottedPathsThroughEntriesAndReferences() {
		StructSchema s = order();
		// The path passes through an ENTRIES field; the next line passes through a REF field.
		assertEquals("amount", s.findField("lines.amount").getName());
		assertEquals("cname", s.findField("customer.cname").getName());
		assertSame(s.getField("qty"), s.findField("qty"));
		assertNull(s.findField("lines.missing"));
		assertNull(s.findField("missing.no"));
		// A scalar head such as qty cannot be followed by a further segment, so the lookup gives
		// null.
		assertNull(s.findField("qty.no"));
		// getField does not split on dots; only findField resolves paths.
		assertNull(s.getField("lines.amount"));
	}

	@Test
	void typeNamesOfFieldsBuiltFromTypesParseBackToTheSameType() {
		for (String name : new String[] { "string", "int", "long", "decimal", "double", "boolean", "datetime", "date", "time", "binary", "unknown" }) {
			// Each name, including "unknown", parses to a type that carries the multiple flag.
			Field parsed = new Field(field("f", name, "is_multiple", true));
			assertTrue(parsed.isMultiple(), name);
			// The rebuilt Field gets only the type object, yet it stays multiple, so the type
			// carries the multiplicity.
			Field rebuilt = new Field("f", "f", parsed.getType());
			assertEquals(name, rebuilt.getTypeDef());
			assertTrue(rebuilt.isMultiple(), name);
			// Parsing the rebuilt type definition again and calling toString gives back the
			// original name.
			assertEquals(name, new Field(field("f", rebuilt.getTypeDef())).getType().toString());
		}
	}
}
