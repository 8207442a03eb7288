/*
 * Edits a resource of type `ValueConvert.ConstLookupTable`, whose `lookup_table` detail is a JSON
 * string of `src`, `tar` and `desc` maps. Binding parses that string into the grid, and collecting
 * rebuilds the string from every grid row.
 */
package kd.isc.iscx.formplugin.res.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.EditorMode;

public class ValueConvertLookupFormPlugin extends AbstractValueConvertBaseFormPlugin {

	@Override
	protected String getResourceType() {
		return "ValueConvert.ConstLookupTable";
	}

	@Override
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		super.bindResourceDetails(details, mode);
		List<Map<String, String>> lookup_table = (List<Map<String, String>>) Json.toObject(D.s(details.get("lookup_table")));
		// When parsing yields null, the method returns before the grid is cleared, so existing
		// rows stay as they are.
		if (lookup_table == null) {
			return;
		}

		DynamicObjectCollection lookupEntry = getModel().getDataEntity(true).getDynamicObjectCollection("lookup_table");
		lookupEntry.clear();
		for (Map<String, String> item : lookup_table) {
			DynamicObject entry = lookupEntry.addNew();
			entry.set("src", item.get("src"));
			entry.set("tar", item.get("tar"));
			entry.set("desc", item.get("desc"));
		}

		this.getView().updateView("lookup_table");
	}

	@Override
	protected Map<String, Object> collectResourceDetails() {
		Map<String, Object> details = super.collectResourceDetails();
		DynamicObjectCollection lookupEntry = getModel().getDataEntity(true).getDynamicObjectCollection("lookup_table");
		List<Map<String, String>> lookup_table = new ArrayList<>(lookupEntry.size());
		for (DynamicObject entry : lookupEntry) {
			Map<String, String> item = new HashMap<>();
			item.put("src", entry.getString("src"));
			item.put("tar", entry.getString("tar"));
			item.put("desc", entry.getString("desc"));
			lookup_table.add(item);
		}
		// The table is stored as a JSON string, not a list. For example, a single row with `src`
		// "1" and `tar` "A" becomes a one-element array holding those two values and its `desc`.
		details.put("lookup_table", Json.toString(lookup_table));
		return details;
	}

	@Override
	protected boolean fieldSelectSingle() {
		return true;
	}

}
