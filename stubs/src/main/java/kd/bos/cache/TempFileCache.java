// Stand-in for the host platform's TempFileCache: keeps a file for a while and names it by a URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
	/**
	 * Keeps the stream's bytes as a file called name for timeoutSeconds and returns the URL that
	 * names it.
	 */
	String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
