// Stand-in for the base platform's Json2 (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

public class Json2 {
	public static String toString(Object value) {
		throw new UnsupportedOperationException();
	}
}
