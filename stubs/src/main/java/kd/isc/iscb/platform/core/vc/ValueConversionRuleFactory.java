// Replacement for the base platform's ValueConversionRuleFactory: the default value of a value-conversion rule.
package kd.isc.iscb.platform.core.vc;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ValueConversionRuleFactory {
	/**
	 * The rule's default value for the source value: a script between "<%" and "%>" gives its
	 * result, the source value being "param"; any other text is the value itself.
	 */
	public static Object parseDefaultValue(String value, String ruleNumber, String ruleName, String defaultValue) {
		if (!defaultValue.startsWith("<%") || !defaultValue.endsWith("%>")) {
			return defaultValue;
		}
		try {
			Map<String, Object> ctx = new HashMap<String, Object>(2);
			ctx.put("param", value);
			return Script.compile(defaultValue.substring(2, defaultValue.length() - 2)).eval(ctx);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format("The default value of the rule %s (%s) failed for %s: %s", ruleNumber, ruleName, value,
					StringUtil.getCascadeMessage(e)), e);
		}
	}
}
