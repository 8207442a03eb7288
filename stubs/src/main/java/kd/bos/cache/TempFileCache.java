// Stand-in for the host platform's TempFileCache (signatures only until its issue gives it behaviour).
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
	default String saveAsUrl(String text, InputStream inputStream, int number) {
		throw new UnsupportedOperationException();
	}
}
