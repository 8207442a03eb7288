// Replacement for the base platform's LocalCache: a thread-safe cache in memory that drops the least recently used entry when full.
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K, V> {
	private final Map<K, V> entries;

	public LocalCache(final int capacity) {
		this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return entries.get(key);
	}

	public synchronized void put(K key, V value) {
		entries.put(key, value);
	}
}
