// Stand-in for the base platform's D (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.List;

public class D {
	public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;

	public static double d(Object value) {
		throw new UnsupportedOperationException();
	}

	public static int i(Object value) {
		throw new UnsupportedOperationException();
	}

	public static long l(Object value) {
		throw new UnsupportedOperationException();
	}

	public static BigDecimal n(Object value) {
		throw new UnsupportedOperationException();
	}

	public static String s(Object value) {
		throw new UnsupportedOperationException();
	}

	public static String s(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public static void sleep(int number) {
		throw new UnsupportedOperationException();
	}

	public static Timestamp t(Object value) {
		throw new UnsupportedOperationException();
	}

	public static boolean x(Object value) {
		throw new UnsupportedOperationException();
	}

	public static <T> List<T> asList(T... items) {
		throw new UnsupportedOperationException();
	}
}
