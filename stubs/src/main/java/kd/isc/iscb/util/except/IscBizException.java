// Replacement for the base platform's IscBizException: an unchecked business error with an error code.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The code of a business error raised without one of its own.
	 */
	private static final String BIZ_ERROR = "400";

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getCode() {
		return BIZ_ERROR;
	}
}
