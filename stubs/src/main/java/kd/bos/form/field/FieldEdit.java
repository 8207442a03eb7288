// Stand-in for the host platform's FieldEdit: the editor of a field; keeps its text and caption; input() is the user typing a value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;

public class FieldEdit extends Control {
	private String text;
	private LocaleString caption;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public String getFieldKey() {
		return key;
	}

	/** The user types a value: the plug-ins may refuse it (beforeFieldPostBack), else it is set. */
	public void input(Object value) {
		input(value, formView().getFormModel().getEntryCurrentRowIndexOf(key));
	}

	/** The user types a value into a row of the field's entry. */
	public void input(Object value, int row) {
		formView().act(() -> {
			BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(this, value, row);
			formView().fire(p -> p.beforeFieldPostBack(e));
			if (!e.isCancel()) {
				if (row < 0) {
					view.getModel().setValue(key, value);
				} else {
					view.getModel().setValue(key, value, row);
				}
			}
		});
	}
}
