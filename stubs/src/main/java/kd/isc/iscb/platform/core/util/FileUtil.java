// Stand-in for the base platform's FileUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.util;

public class FileUtil {
	public static void addDownloadPermission(String text, String text2, String text3) {
		throw new UnsupportedOperationException();
	}

	public static String removeIllegalChar(String text) {
		throw new UnsupportedOperationException();
	}
}
