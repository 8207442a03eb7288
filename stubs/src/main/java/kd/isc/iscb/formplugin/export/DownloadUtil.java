// Replacement for the base platform's DownloadUtil: keeps a zip in the temporary file cache and gives its URL.
package kd.isc.iscb.formplugin.export;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

public class DownloadUtil {
	private static final int KEEP_SECONDS = 7200;

	public static String getZipUrl(InputStream zip, String name) {
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + System.currentTimeMillis() + ".zip", zip,
				KEEP_SECONDS);
	}
}
