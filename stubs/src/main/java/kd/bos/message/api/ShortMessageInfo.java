// Stand-in for the host platform's ShortMessageInfo: a text message for mobile phones, as the sender fills it in.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
	private String message;
	private List<String> phone;

	public ShortMessageInfo() {
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPhone(List<String> phone) {
		this.phone = phone;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getPhone() {
		return phone;
	}
}
