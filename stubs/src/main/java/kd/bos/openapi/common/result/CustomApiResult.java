// Stand-in for the host platform's CustomApiResult: the result a custom open API hands back to its caller.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
	private boolean status;
	private String errorCode;
	private String message;
	private T data;

	public CustomApiResult() {
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setData(T data) {
		this.data = data;
	}

	public boolean getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
}
