// Stand-in for the base platform's Json (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

public class Json {
	public static String toString(Object value) {
		throw new UnsupportedOperationException();
	}

	public static String toString(Object value, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public static <T> T toObject(String text) {
		throw new UnsupportedOperationException();
	}
}
