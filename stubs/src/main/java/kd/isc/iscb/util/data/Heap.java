// Stand-in for the base platform's Heap (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.data;

public class Heap<T> {
	public Heap() {
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	public T pop() {
		throw new UnsupportedOperationException();
	}

	public void push(T item) {
		throw new UnsupportedOperationException();
	}
}
