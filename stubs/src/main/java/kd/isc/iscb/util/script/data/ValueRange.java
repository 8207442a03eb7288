// Replacement for the base platform's value range: the value of a script that stands for "between a lower and an upper bound".
package kd.isc.iscb.util.script.data;

public class ValueRange<T> {
	private final T lBound;

	private final T uBound;

	/** Scripts make one with new (Java.type("kd.isc.iscb.util.script.data.ValueRange"))(low, high). */
	public ValueRange(T lBound, T uBound) {
		this.lBound = lBound;
		this.uBound = uBound;
	}

	public T getLBound() {
		return lBound;
	}

	public T getUBound() {
		return uBound;
	}
}
