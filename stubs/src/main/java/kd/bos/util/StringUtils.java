// Stand-in for the host platform's StringUtils (util package): null-safe string checks.
package kd.bos.util;

public class StringUtils {
	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
