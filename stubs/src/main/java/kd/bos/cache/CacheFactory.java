// Stand-in for the host platform's CacheFactory: hands out the temporary-file cache of this process.
package kd.bos.cache;

import kd.bos.cache.tempfile.LocalTempFileCache;

public abstract class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory() {
		private final TempFileCache tempFileCache = new LocalTempFileCache();

		@Override
		public TempFileCache getTempFileCache() {
			return tempFileCache;
		}
	};

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public abstract TempFileCache getTempFileCache();
}
