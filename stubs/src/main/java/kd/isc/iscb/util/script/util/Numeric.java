// Stand-in for the base platform's Numeric (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.util;

public class Numeric {
	public static Object parse(String text) {
		throw new UnsupportedOperationException();
	}
}
