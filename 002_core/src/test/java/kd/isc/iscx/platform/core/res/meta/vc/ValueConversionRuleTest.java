/*
 * Converts values through SQL rules and candidate-key rules between two linked databases set up
 * once for the class. The source database holds units keyed by ID with the codes KG and LB, plus a
 * table with quoted lower-case column names. The target database holds only the KG unit, with FID
 * 700. Each rule is stored as a resource over the source and target table models and run on fresh
 * connections from cn_vc_src and cn_vc_tar.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * C14: value conversion by SQL on the target system and by candidate key (the source row's keys
 * looked up in the target table), with the default value and the empty-result rule.
 */
class ValueConversionRuleTest {
	/**
	 * Id of the T_SRC_UNIT table model, the input of every rule built by the rule helper.
	 */
	private static long source;
	/**
	 * Id of the T_TAR_UNIT table model, the output of every rule here, including the lower-case
	 * test's rule.
	 */
	private static long target;

	@BeforeAll
	static void systems() {
		StoreFixture.login();
		// The source has two units so that LB has no counterpart on the target, and T_SRC_LOWER
		// stores "id" and "code" in lower case by quoting them.
		LinkedDatabase.connector("vc_src", "CREATE TABLE T_SRC_UNIT (ID BIGINT PRIMARY KEY, CODE VARCHAR(20))",
				"INSERT INTO T_SRC_UNIT VALUES (7, 'KG'), (8, 'LB')", "CREATE TABLE T_SRC_LOWER (\"id\" BIGINT PRIMARY KEY, \"code\" VARCHAR(20))",
				"INSERT INTO T_SRC_LOWER VALUES (9, 'KG')");
		LinkedDatabase.connector("vc_tar", "CREATE TABLE T_TAR_UNIT (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(20), FNAME VARCHAR(50))",
				"INSERT INTO T_TAR_UNIT VALUES (700, 'KG', 'Kilogram')");
		source = model("DataModel.Table", "T_SRC_UNIT", "ID:long:pk", "CODE:string");
		target = model("DataModel.Table", "T_TAR_UNIT", "FID:long:pk", "FNUMBER:string", "FNAME:string");
	}

	/**
	 * Adds input, output, the two field names and the default value to the given details map, so
	 * callers pass a mutable map holding only the rule-specific keys.
	 */
	private static long rule(String type, String number, String srcField, String tarField, String defaultValue, Map<String, Object> details) {
		details.put("input", ref(source));
		details.put("output", ref(target));
		details.put("src_field", srcField);
		details.put("tar_field", tarField);
		details.put("default_value", defaultValue);
		return resource(type, number, details);
	}

	/**
	 * Both connections are closed by try-with-resources after each conversion, even when it
	 * throws.
	 */
	private static Object cast(long rule, Object value) {
		AbstractValueConverter converter = ResourceUtil.getResource(rule);
		try (ConnectionWrapper src = Connector.get("cn_vc_src").getConnection(); ConnectionWrapper tar = Connector.get("cn_vc_tar").getConnection()) {
			return converter.cast(src, tar, value);
		}
	}

	@Test
	void anSqlRuleReadsTheResultColumnOnTheTarget() {
		// The SQL runs on the target with the value bound to the placeholder, and the column
		// aliased result is the converted value.
		long sql = rule("ValueConvert.SQLRule", "VC_SQL", "CODE", "FNAME", null, row("sql_tag", "SELECT FNAME AS result FROM T_TAR_UNIT WHERE FNUMBER = ?"));
		assertEquals("Kilogram", cast(sql, "KG"));
		// A null input gives an empty string rather than a query result.
		assertEquals("", cast(sql, null));
		// "LB" finds no target row and the rule has no default, so it fails.
		assertThrows(IscBizException.class, () -> cast(sql, "LB"));
		long withDefault = rule("ValueConvert.SQLRule", "VC_SQL_DEFAULT", "CODE", "FNAME", "unknown",
				row("sql_tag", "SELECT FNAME AS result FROM T_TAR_UNIT WHERE FNUMBER = ?"));
		// With a default, the same missing row yields "unknown".
		assertEquals("unknown", cast(withDefault, "LB"));
	}

	@Test
	void aCandidateKeyRuleFindsTheTargetRowOfTheSourceKeys() {
		// fields_mapping pairs source CODE with target FNUMBER: the source key picks the source
		// row, its CODE finds the target row, and that row's FID is returned.
		long auto = rule("ValueConvert.AutoMappingRule", "VC_AUTO", "ID", "FID", null,
				row("fields_mapping", Arrays.asList(row("src_column", "CODE", "tar_column", "FNUMBER"))));
		// Trace: ID 7 has CODE "KG", and FNUMBER "KG" has FID 700.
		assertEquals(700L, cast(auto, 7L));
		// ID 8 exists with CODE "LB", but no target row has FNUMBER "LB".
		assertThrows(IscBizException.class, () -> cast(auto, 8L));
		// ID 9 is not in T_SRC_UNIT at all, only in T_SRC_LOWER.
		assertThrows(IscBizException.class, () -> cast(auto, 9L));
	}

	/** A candidate-key rule finds the source row by its column as the table stores it, here a quoted lower-case name. */
	@Test
	void aCandidateKeyRuleFiltersTheSourceByTheStoredColumn() {
		long lower = model("DataModel.Table", "T_SRC_LOWER", "id:long:pk", "code:string");
		long auto = resource("ValueConvert.AutoMappingRule", "VC_AUTO_LOWER", row("input", ref(lower), "output", ref(target), "src_field", "code",
				"tar_field", "FID", "fields_mapping", Arrays.asList(row("src_column", "code", "tar_column", "FNUMBER"))));
		// "KG" is matched against the stored lower-case code column and leads to FID 700.
		assertEquals(700L, cast(auto, "KG"));
	}
}
