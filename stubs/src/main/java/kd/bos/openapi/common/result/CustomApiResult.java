// Stand-in for the host platform's CustomApiResult (signatures only until its issue gives it behaviour).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
	public CustomApiResult() {
	}

	public void setErrorCode(String text) {
		throw new UnsupportedOperationException();
	}

	public void setMessage(String text) {
		throw new UnsupportedOperationException();
	}

	public void setStatus(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void setData(T item) {
		throw new UnsupportedOperationException();
	}
}
