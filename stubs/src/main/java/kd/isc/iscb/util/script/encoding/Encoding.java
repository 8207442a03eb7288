// Stand-in for the base platform's Encoding (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.encoding;

public class Encoding {
	public static String pesudoBase64(long id) {
		throw new UnsupportedOperationException();
	}
}
