// Stand-in for the host platform's Log (signatures only until its issue gives it behaviour).
package kd.bos.logging;

public interface Log {
	default void warn(String text, Throwable throwable) {
		throw new UnsupportedOperationException();
	}
}
