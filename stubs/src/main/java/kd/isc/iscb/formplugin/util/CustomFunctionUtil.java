// Replacement for the base platform's CustomFunctionUtil: checks an entry for rows with the same value of a field.
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

public class CustomFunctionUtil {
	/** Whether two rows of the entry hold the same (non-empty) value of the field; if so a tip names the rows. */
	public static boolean isEntryDuplicate(String entry, String field, IDataModel model, IFormView view) {
		Map<String, Integer> seen = new HashMap<>();
		int row = 0;
		for (DynamicObject r : model.getEntryEntity(entry)) {
			row++;
			String value = D.s(r.get(field));
			if (value != null) {
				Integer first = seen.putIfAbsent(value, row);
				if (first != null) {
					view.showTipNotification(String.format("第%d行与第%d行的值重复：%s", first, row, value));
					return true;
				}
			}
		}
		return false;
	}
}
