// Stand-in for the base platform's Hash (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

public class Hash {
	public static int mur(String text) {
		throw new UnsupportedOperationException();
	}

	public static String mur32(Object value) {
		throw new UnsupportedOperationException();
	}

	public static int mur64(byte[] bytes) {
		throw new UnsupportedOperationException();
	}

	public static String mur24(String text) {
		throw new UnsupportedOperationException();
	}

	public static String mur16(Object value) {
		throw new UnsupportedOperationException();
	}
}
