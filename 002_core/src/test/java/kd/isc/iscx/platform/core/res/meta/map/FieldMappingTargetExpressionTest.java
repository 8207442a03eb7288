/*
 * Runs field mappings through IscDataTransferServiceImpl.mapping, with the same connector as
 * source and target. models() logs in once and makes that connector and two struct models. map()
 * registers a FieldMapping under the given number with the given entries and maps one source
 * record. The entries mix direct column copies with "#{...}" and "${...}" fixed values, and the
 * tests check that later expressions see values assembled by earlier entries, including on entry
 * rows.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.service.IscDataTransferServiceImpl;
import kd.isc.iscx.service.IscDataTransferService;

/**
 * C15: the "#{...}" and "${...}" forms of a field mapping. New ids are made on the source rows
 * before the target is assembled; the others read the assembled target, in the order listed.
 */
class FieldMappingTargetExpressionTest {
	private static String connector;
	private static long in;
	private static long out;

	@BeforeAll
	static void models() {
		StoreFixture.login();
		connector = LinkedDatabase.connector("fm_expr");
		in = model("DataModel.Struct", "FX_IN", "code:string");
		out = model("DataModel.Struct", "FX_OUT", "code:string");
	}

	/**
	 * Builds a new service each call and passes the connector number for both source and target.
	 */
	private static Map<String, Object> map(String number, List<Map<String, Object>> entries, Map<String, Object> src) {
		long m = resource("DataMapping.FieldMapping", number, row("input", ref(in), "output", ref(out), "mapping_entries", entries));
		IscDataTransferService service = new IscDataTransferServiceImpl();
		return service.mapping(src, m, connector, connector);
	}

	/**
	 * An entry with only a fixed value and no source column, so the value comes from the
	 * expression alone.
	 */
	private static Map<String, Object> fixed(String target, String value) {
		return row("tar_column", target, "fixed_value", value);
	}

	@Test
	void expressionsFillTheAssembledRecordAndItsEntryRows() {
		long before = System.currentTimeMillis();
		// The trailing space on the code feeds rtrim below. The second line has a null id for boid
		// to fill, and a string qty "3.5" for the running total.
		Map<String, Object> src = row("code", "A-1 ", "lines", Arrays.asList(row("id", 7L, "qty", 2), row("id", null, "qty", "3.5")));
		// short reads label, which an earlier entry wrote, so the order of the entries matters.
		// seq and acc run per entry row.
		Map<String, Object> tar = map("FM_EXPR", Arrays.asList(row("tar_column", "code", "src_column", "code"),
				fixed("label", "#{replace(code, '-', '/')}"), fixed("short", "#{rtrim(label)}"), fixed("since", "#{now-1d}"),
				row("tar_column", "lines.id", "src_column", "lines.id"), row("tar_column", "lines.qty", "src_column", "lines.qty"),
				fixed("lines.bo", "#{boid(lines.id)}"), fixed("lines.seq", "${seq}"), fixed("lines.total", "${acc(qty)}"),
				fixed("lines.uid", "#{new_bos_user}")), src);

		assertEquals("A/1 ", tar.get("label"));
		assertEquals("A/1", tar.get("short"));
		// Adding one day (86,400,000 ms) back to since must land between the test's start and now.
		long since = ((Timestamp) tar.get("since")).getTime() + 86_400_000L;
		assertTrue(since >= before && since <= System.currentTimeMillis(), String.valueOf(tar.get("since")));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> lines = (List<Map<String, Object>>) tar.get("lines");
		assertEquals(2, lines.size());
		// boid keeps an existing id of 7 as is; the null id of line two gets a new Long.
		assertEquals(7L, lines.get(0).get("bo"));
		assertTrue(lines.get(1).get("bo") instanceof Long);
		assertEquals(Arrays.asList(1, 2), Arrays.asList(lines.get(0).get("seq"), lines.get(1).get("seq")));
		// compareTo ignores scale. The running total is 2 on line one and 2 + 3.5 = 5.5 on line
		// two.
		assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) lines.get(1).get("total")));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) lines.get(0).get("total")));
		assertTrue(lines.get(0).get("uid") instanceof Long);
		// new_bos_user gives each entry row its own id.
		assertNotEquals(lines.get(0).get("uid"), lines.get(1).get("uid"));
	}

	@Test
	void everyFieldThatFailsIsReportedTogether() {
		// The test expects ${total} and the one-argument replace to fail, while rtrim(code) on "x
		// " succeeds.
		IscBizException e = assertThrows(IscBizException.class, () -> map("FM_EXPR_BAD", Arrays.asList(row("tar_column", "code", "src_column", "code"),
				fixed("a", "${total}"), fixed("b", "#{replace(code)}"), fixed("c", "#{rtrim(code)}")), row("code", "x ")));
		String[] lines = e.getMessage().split("\n");
		// Exactly two lines, one per failed field in entry order, so the passing field adds
		// nothing to the message.
		assertEquals(2, lines.length, e.getMessage());
		assertTrue(lines[0].contains("${total}") && lines[1].contains("#{replace(code)}"), e.getMessage());
	}
}
