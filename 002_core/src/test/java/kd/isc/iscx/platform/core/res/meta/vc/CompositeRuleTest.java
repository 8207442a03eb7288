/*
 * Builds lookup-table, Java and composite value-conversion rules as resources over two linked
 * databases, then converts single values through them. The shared setup logs in, registers the
 * connectors vcx_src and vcx_tar, and stores the VCX_IN and VCX_OUT struct models whose ids the
 * rule helpers reference, so it must run before any rule is built. Each conversion loads the rule
 * with ResourceUtil.getResource and runs it on fresh connections opened from cn_vcx_src and
 * cn_vcx_tar.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.vc.JavaValueConversionRule;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * C14: a composite rule hands each sub-rule's result to the next, each on the connections its row
 * chooses; a Java rule is the class it names; a lookup table refuses a value it lacks unless the
 * rule has a default.
 */
class CompositeRuleTest {
	/**
	 * Id of the VCX_IN model with the int field status; set once in models and used as the input
	 * of the lookup tables and of the chain.
	 */
	private static long in;
	/**
	 * Id of the VCX_OUT model with the string field label; the output of every rule here and also
	 * the Java rule's input.
	 */
	private static long out;

	/** Tells which connection it was given as the target. */
	public static class Tagged extends JavaValueConversionRule {
		@Override
		public Object cast(String value, ConnectionWrapper src, ConnectionWrapper tar) {
			// Appends the config number of the connection passed as target, so a result such as
			// "blocked@vcx_tar" shows which side the rule ran on.
			return value + "@" + tar.getConfig().getString("number");
		}
	}

	@BeforeAll
	static void models() {
		StoreFixture.login();
		LinkedDatabase.connector("vcx_src");
		LinkedDatabase.connector("vcx_tar");
		in = model("DataModel.Struct", "VCX_IN", "status:int");
		out = model("DataModel.Struct", "VCX_OUT", "label:string");
	}

	/**
	 * Saves a constant lookup table mapping status "1" to "active" and "2" to "blocked"; a null
	 * defaultValue leaves the rule without a default.
	 */
	private static long lookup(String number, String defaultValue) {
		return resource("ValueConvert.ConstLookupTable", number, row("input", ref(in), "output", ref(out), "src_field", "status", "tar_field", "label",
				"default_value", defaultValue, "lookup_table", Json.toString(List.of(row("src", "1", "tar", "active"), row("src", "2", "tar", "blocked")))));
	}

	/**
	 * Opens both connections in a try-with-resources so they close even when cast throws, and
	 * passes source first and target second.
	 */
	private static Object cast(long rule, Object value) {
		AbstractValueConverter converter = ResourceUtil.getResource(rule);
		try (ConnectionWrapper src = Connector.get("cn_vcx_src").getConnection(); ConnectionWrapper tar = Connector.get("cn_vcx_tar").getConnection()) {
			return converter.cast(src, tar, value);
		}
	}

	@Test
	void aCompositeRuleChainsItsRulesOnTheConnectionsEachRowChooses() {
		long states = lookup("VCX_STATES", null);
		long java = resource("ValueConvert.JavaRule", "VCX_JAVA", row("input", ref(out), "output", ref(out), "src_field", "label", "tar_field", "label",
				"class_name", Tagged.class.getName()));
		// Called alone, the Java rule receives cn_vcx_tar as its target.
		assertEquals("blocked@vcx_tar", cast(java, "blocked"));
		// The second sub-rule swaps its connections, with src_conn "tar" and tar_conn "src".
		long chain = resource("ValueConvert.CompositeRule", "VCX_CHAIN", row("input", ref(in), "output", ref(out), "src_field", "status", "tar_field", "label",
				"sub_rules", List.of(row("rule", ref(states)), row("rule", ref(java), "src_conn", "tar", "tar_conn", "src"))));
		// Trace: "1" goes through the table to "active", then the Java rule runs with the source
		// connection as its target and appends "@vcx_src".
		assertEquals("active@vcx_src", cast(chain, "1"));
	}

	@Test
	void aLookupTableRefusesAValueItLacksUnlessTheRuleHasADefault() {
		long plain = lookup("VCX_PLAIN", null);
		// The integer 2 matches the table's string key "2".
		assertEquals("blocked", cast(plain, 2));
		// 3 is not in the table and there is no default, so the conversion fails and the message
		// names the rule number.
		IscBizException e = assertThrows(IscBizException.class, () -> cast(plain, 3));
		assertTrue(e.getMessage().contains("VCX_PLAIN"), e.getMessage());
		assertEquals("unknown", cast(lookup("VCX_DEFAULT", "unknown"), 3));
		Map<String, Object> empty = row("input", ref(in), "output", ref(out), "src_field", "status", "tar_field", "label", "lookup_table", "[]");
		// An empty lookup_table is refused as soon as the resource is loaded, before any value is
		// converted.
		assertThrows(IscBizException.class, () -> ResourceUtil.getResource(resource("ValueConvert.ConstLookupTable", "VCX_EMPTY", empty)));
	}
}
