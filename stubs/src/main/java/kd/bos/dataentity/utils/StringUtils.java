// Stand-in for the host platform's StringUtils (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public static boolean isNotEmpty(String text) {
		throw new UnsupportedOperationException();
	}
}
