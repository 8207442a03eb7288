// Stand-in for the host platform's ShortMessageInfo (signatures only until its issue gives it behaviour).
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
	public ShortMessageInfo() {
	}

	public void setMessage(String text) {
		throw new UnsupportedOperationException();
	}

	public void setPhone(List<String> list) {
		throw new UnsupportedOperationException();
	}
}
