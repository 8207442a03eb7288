// Stand-in for the host platform's ComboEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
	public void setComboItems(List<ComboItem> list) {
		throw new UnsupportedOperationException();
	}
}
