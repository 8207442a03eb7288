// Stand-in for the host platform's LocaleString (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.entity;

public class LocaleString {
	public LocaleString(String text) {
		throw new UnsupportedOperationException();
	}

	public String getLocaleValue() {
		throw new UnsupportedOperationException();
	}

	public void setLocaleValue(String text) {
		throw new UnsupportedOperationException();
	}
}
