/*
 * Exercises the transfer service's field mapping with aggregate functions over the lines entry of
 * an input record, optionally followed by a SQL value conversion that looks up a unit's name in
 * T_UNIT_NAME. models builds the input and output models and the rule once. mapping wraps a list
 * of entries in a DataMapping.FieldMapping, and each test runs it with the same connector as both
 * source and target.
 */
package kd.isc.iscx.platform.core.service;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/**
 * C19 and C15: a field mapping run by the transfer service, aggregating the values of entry rows,
 * before a value conversion where the function allows one.
 */
class DataTransferServiceTest {
	private static String connector;
	private static long in;
	private static long out;
	private static long unitName;

	@BeforeAll
	static void models() {
		StoreFixture.login();
		connector = LinkedDatabase.connector("transfer", "CREATE TABLE T_UNIT_NAME (FNUMBER VARCHAR(20) PRIMARY KEY, FNAME VARCHAR(50))",
				"INSERT INTO T_UNIT_NAME VALUES ('KG', 'Kilogram'), ('LB', 'Pound')");
		in = model("DataModel.Struct", "ORDER_IN", "code:string:pk", "unit:string");
		out = model("DataModel.Struct", "ORDER_OUT", "code:string:pk", "total:decimal", "count:int", "unit_name:string");
		long names = model("DataModel.Table", "T_UNIT_NAME", "FNUMBER:string:pk", "FNAME:string");
		// The rule passes the source unit code as the query parameter and returns FNAME as result,
		// so KG gives Kilogram.
		Map<String, Object> rule = row("sql_tag", "SELECT FNAME AS result FROM T_UNIT_NAME WHERE FNUMBER = ?", "input", ref(in), "output", ref(names),
				"src_field", "unit", "tar_field", "FNAME");
		unitName = resource("ValueConvert.SQLRule", "VC_UNIT_NAME", rule);
	}

	private static long mapping(String number, List<Map<String, Object>> entries) {
		return resource("DataMapping.FieldMapping", number, row("input", ref(in), "output", ref(out), "mapping_entries", entries));
	}

	@Test
	void entryValuesAreAggregatedAndConverted() {
		long m = mapping("FM_ORDER", Arrays.asList(row("tar_column", "code", "src_column", "code"),
				row("tar_column", "total", "src_column", "lines.qty", "aggr_fn", "sum"),
				row("tar_column", "count", "src_column", "lines.qty", "aggr_fn", "COUNT"),
				row("tar_column", "unit_name", "src_column", "lines.unit", "aggr_fn", "max", "vc_rule", ref(unitName))));
		// Three lines: qty 2 with KG, qty "3.5" as text with LB, and a line whose values are both
		// null.
		Map<String, Object> src = row("code", "SO1", "lines", Arrays.asList(row("qty", 2, "unit", "KG"), row("qty", "3.5", "unit", "LB"),
				row("qty", null, "unit", null)));
		Map<String, Object> tar = new IscDataTransferServiceImpl().mapping(src, m, connector, connector);
		assertEquals("SO1", tar.get("code"));
		// sum adds 2 and 3.5 to 5.5 without the null; compareTo ignores the BigDecimal's scale.
		assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) tar.get("total")));
		// COUNT, given in upper case, counts the two non-null quantities.
		assertEquals(2, tar.get("count"));
		// max of KG and LB is LB, which the rule converts to Pound.
		assertEquals("Pound", tar.get("unit_name"));
	}

	@Test
	void aSumCannotBeJoinedWithAConversionAndUnknownFunctionsAreRefused() {
		// sum combined with a value conversion is refused, even on an empty record.
		long sum = mapping("FM_SUM_VC", Arrays.asList(row("tar_column", "unit_name", "src_column", "lines.unit", "aggr_fn", "sum", "vc_rule", ref(unitName))));
		assertThrows(RuntimeException.class, () -> new IscDataTransferServiceImpl().mapping(new HashMap<>(), sum, connector, connector));
		// median is not a known function and is refused.
		long median = mapping("FM_MEDIAN", Arrays.asList(row("tar_column", "total", "src_column", "lines.qty", "aggr_fn", "median")));
		assertThrows(RuntimeException.class, () -> new IscDataTransferServiceImpl().mapping(new HashMap<>(), median, connector, connector));
	}
}
