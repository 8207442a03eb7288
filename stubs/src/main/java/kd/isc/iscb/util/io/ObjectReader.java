// Stand-in for the base platform's ObjectReader (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {
	default T read() {
		throw new UnsupportedOperationException();
	}

	default int getTotalCount() {
		throw new UnsupportedOperationException();
	}

	default void close() {
	}
}
