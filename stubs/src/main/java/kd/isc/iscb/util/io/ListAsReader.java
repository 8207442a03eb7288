// Replacement for the base platform's ListAsReader: reads the items of a collection.
package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Iterator;

public class ListAsReader<T> implements ObjectReader<T> {
	private final int total;
	private final Iterator<T> items;

	public ListAsReader(Collection<T> items) {
		this.total = items.size();
		this.items = items.iterator();
	}

	@Override
	public T read() {
		return items.hasNext() ? items.next() : null;
	}

	@Override
	public int getTotalCount() {
		return total;
	}
}
