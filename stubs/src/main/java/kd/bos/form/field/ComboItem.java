// Stand-in for the host platform's ComboItem (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	public ComboItem() {
	}

	public void setCaption(LocaleString localeString) {
		throw new UnsupportedOperationException();
	}

	public void setValue(String text) {
		throw new UnsupportedOperationException();
	}
}
