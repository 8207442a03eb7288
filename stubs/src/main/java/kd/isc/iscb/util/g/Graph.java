// Stand-in for the base platform's Graph (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.g;

import java.util.List;

public class Graph<T> {
	public Graph() {
	}

	public void appendVertex(T item, Object value) {
		throw new UnsupportedOperationException();
	}

	public void appendEdge(T item, T item2, Object value) {
		throw new UnsupportedOperationException();
	}

	public List<T> topSort() {
		throw new UnsupportedOperationException();
	}
}
