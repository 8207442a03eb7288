// Stand-in for the host platform's FieldEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	public void setText(String text) {
		throw new UnsupportedOperationException();
	}

	public void setCaption(LocaleString localeString) {
		throw new UnsupportedOperationException();
	}

	public String getFieldKey() {
		throw new UnsupportedOperationException();
	}
}
