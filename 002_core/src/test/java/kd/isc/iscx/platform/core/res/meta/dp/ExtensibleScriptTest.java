package kd.isc.iscx.platform.core.res.meta.dp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.script.core.ConstReference;

/** The script of a script mapping or script read (C13, C16): a default script, then an extension on the same variables. */
class ExtensibleScriptTest {

	/**
	 * Each run gets fresh src and tar maps; the returned tar holds what both scripts set.
	 */
	private static Map<String, Object> run(ExtensibleScript script, String name, int qty) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("src", Map.of("name", name, "qty", qty));
		Map<String, Object> tar = new HashMap<>();
		ctx.put("tar", tar);
		script.eval(ctx);
		return tar;
	}

	@Test
	void extensionSeesWhatTheDefaultScriptSet() {
		Map<String, Object> details = new HashMap<>();
		details.put("default_script_tag", "var total = src.qty * 2; tar.name = src.name; tar.lines = [{no: 1, qty: src.qty}];");
		details.put("ext_script_tag", "tar.total = total + 1;");
		Map<String, Object> ctx = new HashMap<>();
		// src and tar are named to the script up front; their values come from each eval's
		// context.
		ctx.put("src", new ConstReference("src"));
		ctx.put("tar", new ConstReference("tar"));
		ExtensibleScript script = new ExtensibleScript(details, ctx);

		Map<String, Object> tar = run(script, "a", 3);
		assertEquals("a", tar.get("name"));
		// The default script sets total to 3 * 2 = 6, and the extension adds 1, giving 7.
		assertEquals(7, ((Number) tar.get("total")).intValue());
		// Script objects stored into the row arrive as Java lists and maps.
		assertEquals(List.of(Map.of("no", 1, "qty", 3)), tar.get("lines"));
		// The same script object runs again on new variables: 5 * 2 + 1 = 11.
		assertEquals(11, ((Number) run(script, "b", 5).get("total")).intValue());
	}
}
