// Stand-in for the host platform's IPageCache (signatures only until its issue gives it behaviour).
package kd.bos.form;

public interface IPageCache {
	default String get(String text) {
		throw new UnsupportedOperationException();
	}

	default void put(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	default void remove(String text) {
		throw new UnsupportedOperationException();
	}
}
