// Stand-in for the host platform's MessageInfo (signatures only until its issue gives it behaviour).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
	public MessageInfo() {
	}

	public void setContent(String text) {
		throw new UnsupportedOperationException();
	}

	public void setTag(String text) {
		throw new UnsupportedOperationException();
	}

	public void setTitle(String text) {
		throw new UnsupportedOperationException();
	}

	public void setType(String text) {
		throw new UnsupportedOperationException();
	}

	public void setUserIds(List<Long> list) {
		throw new UnsupportedOperationException();
	}
}
