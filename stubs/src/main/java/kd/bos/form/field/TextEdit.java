// Stand-in for the host platform's TextEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
	public void addClickListener(ClickListener clickListener) {
		throw new UnsupportedOperationException();
	}
}
