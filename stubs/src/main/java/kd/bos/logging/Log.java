// Stand-in for the host platform's Log: a named logger.
package kd.bos.logging;

public interface Log {
	void warn(String message, Throwable error);
}
