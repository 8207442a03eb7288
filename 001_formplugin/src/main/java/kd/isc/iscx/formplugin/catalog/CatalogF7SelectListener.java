/*
 * Hooks a catalog base-data field. Clicking its F7 button opens the "iscx_catalog_tree_select"
 * picker instead of the default list, passing the resource type and long-number filter. Lookups
 * typed into the "catalog" field are restricted by that same filter.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class CatalogF7SelectListener implements BeforeF7SelectListener {
	private final AbstractFormPlugin form;
	private final String resType;
	private final Map<String, Object> customParams;

	public CatalogF7SelectListener(AbstractFormPlugin form, String resType) {
		this.form = form;
		this.resType = resType;
		// The hosting form's show parameters are read once here, and every later event uses this
		// map.
		this.customParams = form.getView().getFormShowParameter().getCustomParams();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (((BasedataEdit) e.getSource()).isF7Click()) {
			// Cancelling stops the default base-data list from opening; the picker's result comes
			// back under the callback id "catalog_select".
			e.setCancel(true);
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("resType", resType);
			params.put("long_number_filter", customParams.get("long_number_filter"));
			String title = D.s(customParams.get("catalog_f7_title"));
			// A catalog_f7_title parameter, when present, replaces the default title.
			if (title == null)
				title = ResManager.loadKDString("资源目录选择", "CatalogF7SelectListener_0", "isc-iscx-platform-formplugin", new Object[] {});
			FormOpener.showForm(form, "iscx_catalog_tree_select", title, params, "catalog_select");
		} else {
			String fieldKey = e.getProperty().getName();
			// Only the "catalog" field's look-up list is filtered, and other properties or source
			// methods pass through unchanged. The filter value is used as the LIKE pattern as
			// given, with no wildcard appended.
			if ("catalog".equals(fieldKey) && "getLookUpList".equals(e.getSourceMethod())) {
				String longNumberFilter = D.s(customParams.get("long_number_filter"));
				if (longNumberFilter != null) {
					QFilter qFilter = new QFilter("long_number", "like", longNumberFilter);
					e.setCustomQFilters(Collections.singletonList(qFilter));
				}
			}
		}
	}
}
