// Replacement for the base platform's encodings of the script language.
package kd.isc.iscb.util.script.encoding;

public class Encoding {
	private static final char[] DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_$".toCharArray();

	/** The id, taken as unsigned, in base 64 (digits A-Z, a-z, 0-9, _ and $): a short name, such as "BxK3_aQ". */
	public static String pesudoBase64(long id) {
		StringBuilder sb = new StringBuilder(11);
		do {
			sb.append(DIGITS[(int) (id & 63)]);
			id >>>= 6;
		} while (id != 0);
		return sb.reverse().toString();
	}
}
