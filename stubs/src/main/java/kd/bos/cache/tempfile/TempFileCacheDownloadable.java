// Stand-in for the host platform's TempFileCacheDownloadable (signatures only until its issue gives it behaviour).
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
	default TempFileCacheDownloadable.Content get(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public class Content {
		public InputStream getInputStream() {
			throw new UnsupportedOperationException();
		}
	}
}
