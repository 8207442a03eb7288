// Stand-in for the host platform's ComboItem: an item of a combo box.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private LocaleString caption;
	private String value;

	public ComboItem() {
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
