// Replacement for the base platform's encodings of the script language.
package kd.isc.iscb.util.script.encoding;

public class Encoding {
	private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_$".toCharArray();

	/** The id, taken as unsigned, in base 64, lowest digit last: a short name made of letters, digits, "_" and "$". */
	public static String pesudoBase64(long id) {
		StringBuilder sb = new StringBuilder(11);
		do {
			sb.append(DIGITS[(int) (id & 63)]);
			id >>>= 6;
		} while (id != 0);
		return sb.reverse().toString();
	}
}
