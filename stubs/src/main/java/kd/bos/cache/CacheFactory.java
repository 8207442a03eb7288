// Stand-in for the host platform's CacheFactory (signatures only until its issue gives it behaviour).
package kd.bos.cache;

public abstract class CacheFactory {
	public static CacheFactory getCommonCacheFactory() {
		throw new UnsupportedOperationException();
	}

	public abstract TempFileCache getTempFileCache();
}
