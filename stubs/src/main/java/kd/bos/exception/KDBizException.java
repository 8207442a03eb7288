// Stand-in for the host platform's KDBizException (signatures only until its issue gives it behaviour).
package kd.bos.exception;

public class KDBizException extends KDException {
	public KDBizException(String text) {
		throw new UnsupportedOperationException();
	}

	public KDBizException(Throwable throwable, ErrorCode errorCode, Object... objectValues) {
		throw new UnsupportedOperationException();
	}
}
