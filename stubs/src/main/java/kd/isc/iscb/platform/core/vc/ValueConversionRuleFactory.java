// Stand-in for the base platform's ValueConversionRuleFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.vc;

public class ValueConversionRuleFactory {
	public static Object parseDefaultValue(String text, String text2, String text3, String text4) {
		throw new UnsupportedOperationException();
	}
}
