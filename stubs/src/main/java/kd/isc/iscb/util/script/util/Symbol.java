// Stand-in for the base platform's Symbol (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.util;

public class Symbol {
	public static boolean isNumber(char ch) {
		throw new UnsupportedOperationException();
	}
}
