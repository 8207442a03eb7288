// Stand-in for the host platform's TempFileCacheDownloadable: a temporary-file cache whose files can be read back by the configKey and id of their URL.
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
	/**
	 * The file named by the configKey and id of its URL, or null when it is unknown or expired.
	 */
	TempFileCacheDownloadable.Content get(String configKey, String id);

	public class Content {
		private final Path file;

		Content(Path file) {
			this.file = file;
		}

		public InputStream getInputStream() {
			try {
				return Files.newInputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
