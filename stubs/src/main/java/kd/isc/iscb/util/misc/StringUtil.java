// Stand-in for the base platform's StringUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.misc;

import java.util.Collection;

public class StringUtil {
	public static String getCascadeMessage(Throwable throwable) {
		throw new UnsupportedOperationException();
	}

	public static boolean isEmpty(String text) {
		throw new UnsupportedOperationException();
	}

	public static String join(String[] strings) {
		throw new UnsupportedOperationException();
	}

	public static String toString(Throwable throwable) {
		throw new UnsupportedOperationException();
	}

	public static String join(Collection<?> collection, String text) {
		throw new UnsupportedOperationException();
	}

	public static String join(Object[] objectValues, String text) {
		throw new UnsupportedOperationException();
	}

	public static String trim(Object value, int number) {
		throw new UnsupportedOperationException();
	}

	public static String trim(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
