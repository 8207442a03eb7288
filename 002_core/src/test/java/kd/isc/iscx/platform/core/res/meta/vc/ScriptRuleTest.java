/*
 * Builds a script value-conversion rule between two one-field struct models and converts values
 * with it, passing null for both connections since only the script runs. The rule helper saves the
 * rule resource and loads it through ResourceUtil.getResource; the model helper saves each struct
 * model the rule refers to.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;

/** A script rule converts a field value (C14, F17): the input is "param", the last expression is the value. */
class ScriptRuleTest {

	@Test
	void scriptConvertsTheValueInAFreshContextEachTime() {
		StoreFixture.login();
		long in = model("VC_IN", "qty", "int");
		long out = model("VC_OUT", "label", "string");
		// The script counts its own runs in seen; if state survived between calls, the second
		// result would end in "/2".
		AbstractValueConverter rule = rule("VC_SCRIPT", "var seen = (typeof seen == 'undefined' ? 0 : seen) + 1;\n'Q' + param * 2 + '/' + seen", in, out);
		// The string "3" times 2 gives 6 under script arithmetic, so the result is "Q6/1".
		assertEquals("Q6/1", rule.cast(null, null, "3"));
		assertEquals("Q8/1", rule.cast(null, null, 4));

		AbstractValueConverter empty = rule("VC_NULL", "param > 0 ? null : 'neg'", in, out);
		assertEquals("neg", empty.cast(null, null, -1));
		// A script that yields null, here for 1, makes the conversion fail instead of returning
		// null.
		assertThrows(IscBizException.class, () -> empty.cast(null, null, 1));
	}

	/**
	 * Points input and output at the model ids and converts the model field qty into label.
	 */
	private static AbstractValueConverter rule(String number, String script, long in, long out) {
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("script_tag", script);
		details.put("input", Map.of("id", in));
		details.put("output", Map.of("id", out));
		details.put("src_field", "qty");
		details.put("tar_field", "label");
		return ResourceUtil.getResource(LinkedDatabase.resource("ValueConvert.ScriptRule", number, details));
	}

	/**
	 * Each model is a STRUCT with one field whose label is its own name.
	 */
	private static long model(String number, String field, String type) {
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("field", number);
		details.put("data_type", "STRUCT");
		details.put("fields", List.of(Map.of("field", field, "label", field, "data_type", type)));
		return LinkedDatabase.resource("DataModel.Struct", number, details);
	}
}
