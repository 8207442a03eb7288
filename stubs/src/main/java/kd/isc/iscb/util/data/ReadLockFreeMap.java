// Replacement for the base platform's ReadLockFreeMap: reads take no lock; each write publishes a new copy.
package kd.isc.iscb.util.data;

import java.util.HashMap;
import java.util.Map;

public class ReadLockFreeMap<K, V> {
	private volatile Map<K, V> entries = new HashMap<K, V>();

	public ReadLockFreeMap() {
	}

	public V get(K key) {
		return entries.get(key);
	}

	public synchronized void put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(entries);
		copy.put(key, value);
		entries = copy;
	}
}
