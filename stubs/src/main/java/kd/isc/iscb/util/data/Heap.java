// Replacement for the base platform's Heap: a priority queue that pops the least item by its natural order.
package kd.isc.iscb.util.data;

import java.util.PriorityQueue;

public class Heap<T> {
	private final PriorityQueue<T> items = new PriorityQueue<T>();

	public Heap() {
	}

	public void clear() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * The least item, or null when the heap is empty.
	 */
	public T pop() {
		return items.poll();
	}

	public void push(T item) {
		items.add(item);
	}
}
