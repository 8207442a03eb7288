// Stand-in for the base platform's DownloadUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.export;

import java.io.InputStream;

public class DownloadUtil {
	public static String getZipUrl(InputStream inputStream, String text) {
		throw new UnsupportedOperationException();
	}
}
