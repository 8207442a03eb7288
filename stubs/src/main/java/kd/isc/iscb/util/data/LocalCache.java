// Stand-in for the base platform's LocalCache (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.data;

public class LocalCache<K, V> {
	public LocalCache(int number) {
		throw new UnsupportedOperationException();
	}

	public V get(K item) {
		throw new UnsupportedOperationException();
	}

	public void put(K item, V item2) {
		throw new UnsupportedOperationException();
	}
}
