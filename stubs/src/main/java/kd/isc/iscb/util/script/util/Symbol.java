// Replacement for the base platform's character classes of the script language.
package kd.isc.iscb.util.script.util;

public class Symbol {
	/** A character of an unsigned decimal number: a digit or the point. */
	public static boolean isNumber(char ch) {
		return ch >= '0' && ch <= '9' || ch == '.';
	}
}
