// Stand-in for the host platform's temporary-file store: files in a temporary folder of this machine, named by URLs of the host's domain.
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.url.UrlService;

public class LocalTempFileCache implements TempFileCacheDownloadable {
	static final String CONFIG_KEY = "tempfile";

	private final Map<String, Long> expiries = new ConcurrentHashMap<>();
	private Path folder;

	/**
	 * The URL is &lt;domain&gt;/tempfile/download.do?configKey=tempfile&amp;id=&lt;id&gt;&amp;name=&lt;name&gt;;
	 * the file is &lt;folder&gt;/&lt;id&gt;/&lt;name&gt;.
	 */
	@Override
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		String id = UUID.randomUUID().toString().replace("-", "");
		try {
			Path dir = Files.createDirectories(folder().resolve(id));
			Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
		return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id + "&name="
				+ URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	@Override
	public Content get(String configKey, String id) {
		Long expiry = expiries.get(id);
		if (!CONFIG_KEY.equals(configKey) || expiry == null || expiry < System.currentTimeMillis()) {
			return null;
		}
		try (Stream<Path> files = Files.list(folder().resolve(id))) {
			return files.findFirst().map(Content::new).orElse(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private synchronized Path folder() throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("iscx-tempfile");
		}
		return folder;
	}
}
