// Stand-in for the host platform's ConfirmCallBackListener (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class ConfirmCallBackListener {
	public ConfirmCallBackListener(String text) {
		throw new UnsupportedOperationException();
	}

	public ConfirmCallBackListener(String text, Object value) {
		throw new UnsupportedOperationException();
	}
}
