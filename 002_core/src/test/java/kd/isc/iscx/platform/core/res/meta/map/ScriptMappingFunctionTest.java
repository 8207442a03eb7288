/*
 * Registers a script function with an int parameter n and two results, twice and label, whose
 * script just assigns them. A script mapping then depends on it under the alias "split". When the
 * mapping runs, the call returns the results as an array in declared order: for qty 3, r[0] is 6
 * and r[1] is "n=3". The call passes an extra argument beyond the declared parameter, and the test
 * expects it not to fail.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;

/** A script mapping (C16, C19) calls a script function it depends on (F12) by its alias. */
class ScriptMappingFunctionTest {

	@Test
	void mappingCallsTheFunctionWhoseScriptSetsItsResults() {
		StoreFixture.login();
		Map<String, Object> fn = new LinkedHashMap<>();
		fn.put("params", List.of(Map.of("param_field", "n", "param_type", "int")));
		fn.put("results", List.of(Map.of("result_field", "twice", "result_type", "int"), Map.of("result_field", "label", "result_type", "string")));
		fn.put("script_tag", "twice = n * 2; label = 'n=' + n;");
		// The function's results are set by plain assignment to their names in its script.
		long fnId = LinkedDatabase.resource("Function.ScriptFunction", "SM_FN", fn);
		Map<String, Object> mapping = new LinkedHashMap<>();
		mapping.put("input", Map.of("id", model("SM_IN")));
		mapping.put("output", Map.of("id", model("SM_OUT")));
		// The alias, not the function's number, is the name the mapping script calls.
		mapping.put("depends", List.of(Map.of("function_ref", Map.of("id", fnId), "function_alias", "split")));
		mapping.put("default_script_tag", "var r = split(src.qty, 'extra'); tar.qty = r[0]; tar.code = r[1];");
		ScriptMapping res = ResourceUtil.getResource(LinkedDatabase.resource("DataMapping.ScriptMapping", "SM_MAP", mapping));

		Map<String, Object> tar = new HashMap<>();
		// The source is a mutable copy, and the two nulls are passed where no further context is
		// needed. The mapping writes into tar in place.
		ScriptMappingApplication.doMapping(res, null, null, new HashMap<>(Map.of("qty", 3)), tar);
		assertEquals(6, tar.get("qty"));
		assertEquals("n=3", tar.get("code"));
	}

	/**
	 * Registers a struct model with a string code field and an int qty field, used for both input
	 * and output.
	 */
	private static long model(String number) {
		Map<String, Object> model = new LinkedHashMap<>();
		model.put("field", number);
		model.put("data_type", "STRUCT");
		model.put("fields", List.of(Map.of("field", "code", "label", "code", "data_type", "string"),
				Map.of("field", "qty", "label", "qty", "data_type", "int")));
		return LinkedDatabase.resource("DataModel.Struct", number, model);
	}
}
