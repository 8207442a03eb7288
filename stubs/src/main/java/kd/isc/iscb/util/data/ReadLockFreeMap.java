// Stand-in for the base platform's ReadLockFreeMap (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.data;

public class ReadLockFreeMap<K, V> {
	public ReadLockFreeMap() {
	}

	public V get(K item) {
		throw new UnsupportedOperationException();
	}

	public void put(K item, V item2) {
		throw new UnsupportedOperationException();
	}
}
