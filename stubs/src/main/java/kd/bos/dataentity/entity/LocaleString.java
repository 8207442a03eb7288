// Stand-in for the host platform's LocaleString: a text in the current locale only.
package kd.bos.dataentity.entity;

public class LocaleString {
	private String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	public void setLocaleValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
