// Stand-in for the base platform's CacheableObjectManager (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache;

public class CacheableObjectManager {
	public static <T> T get(Class<T> classValue, long id) {
		throw new UnsupportedOperationException();
	}

	public static <T> T getByNumber(Class<T> classValue, String text) {
		throw new UnsupportedOperationException();
	}

	public static void registerFactory(CacheableObjectFactory<?> cacheableObjectFactory) {
		throw new UnsupportedOperationException();
	}
}
