// Stand-in for the host platform's KDException (signatures only until its issue gives it behaviour).
package kd.bos.exception;

public class KDException extends RuntimeException {
	public ErrorCode getErrorCode() {
		throw new UnsupportedOperationException();
	}
}
