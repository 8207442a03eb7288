// Stand-in for the host platform's MessageBoxClosedEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
	public String getCallBackId() {
		throw new UnsupportedOperationException();
	}

	public String getCustomVaule() {
		throw new UnsupportedOperationException();
	}

	public MessageBoxResult getResult() {
		throw new UnsupportedOperationException();
	}
}
