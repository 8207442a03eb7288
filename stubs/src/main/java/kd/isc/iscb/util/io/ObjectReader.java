// Replacement for the base platform's ObjectReader: reads objects one at a time until null.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {
	/**
	 * The next object, or null at the end.
	 */
	T read();

	/**
	 * How many objects the reader holds in all, or -1 when that is not known.
	 */
	default int getTotalCount() {
		return -1;
	}

	default void close() {
	}
}
