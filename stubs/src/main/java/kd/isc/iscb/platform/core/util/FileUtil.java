// Replacement for the base platform's FileUtil: file names, and the download permissions of temporary file URLs (kept, as no file server checks them here).
package kd.isc.iscb.platform.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileUtil {
	private static final Map<String, String> DOWNLOADS = new ConcurrentHashMap<>();

	/**
	 * Allows the URL to be downloaded by the users of the entity in the application.
	 */
	public static void addDownloadPermission(String entity, String url, String appId) {
		DOWNLOADS.put(url, entity + "@" + appId);
	}

	/**
	 * Drops the characters that a file name may not hold: \ / : * ? " < > | and control characters.
	 */
	public static String removeIllegalChar(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
