// Stand-in for the base platform's ValueRange (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.data;

public class ValueRange<T> {
	public T getLBound() {
		throw new UnsupportedOperationException();
	}

	public T getUBound() {
		throw new UnsupportedOperationException();
	}
}
