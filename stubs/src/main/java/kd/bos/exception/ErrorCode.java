// Stand-in for the host platform's ErrorCode (signatures only until its issue gives it behaviour).
package kd.bos.exception;

public class ErrorCode {
	public ErrorCode(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public String getCode() {
		throw new UnsupportedOperationException();
	}
}
