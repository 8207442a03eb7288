// Replacement for the base platform's SetFilterUtil: puts what a selector form returned into the focused row of an entry.
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class SetFilterUtil {
	/** The returned value (a map's value under returnKey, else the data itself) goes to the field of the entry's focused row. */
	public static void setReturnVariable(ClosedCallBackEvent e, IFormView view, String entry, String field, String returnKey) {
		Object data = e.getReturnData();
		if (data == null) {
			return;
		}
		Object value = data instanceof Map ? ((Map<?, ?>) data).get(returnKey) : data;
		int row = view.getModel().getEntryCurrentRowIndex(entry);
		if (row >= 0) {
			view.getModel().setValue(field, value, row);
		}
	}
}
