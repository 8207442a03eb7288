// Stand-in for the host platform's StringUtils (signatures only until its issue gives it behaviour).
package kd.bos.util;

public class StringUtils {
	public static boolean isNotEmpty(String text) {
		throw new UnsupportedOperationException();
	}
}
