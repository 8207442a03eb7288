// Stand-in for the base platform's IscBizException (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	public IscBizException(String text) {
		throw new UnsupportedOperationException();
	}

	public IscBizException(String text, Throwable throwable) {
		throw new UnsupportedOperationException();
	}

	public String getCode() {
		throw new UnsupportedOperationException();
	}
}
