// Stand-in for the host platform's KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message, null, null);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), errorCode, cause);
	}
}
