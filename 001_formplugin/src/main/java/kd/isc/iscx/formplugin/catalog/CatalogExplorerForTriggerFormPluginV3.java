/*
 * Trigger variant of the catalog explorer: it always hides the "flex_group" panel and filters the
 * list by the cached catalog long number, reached through each row's data flow.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.misc.StringUtil;

public class CatalogExplorerForTriggerFormPluginV3 extends CatalogExplorerBasePluginV3 {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		this.getView().setVisible(Boolean.FALSE, new String[] { "flex_group" });
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		String filter_longnumber = this.getView().getPageCache().get("filter_longnumber");
		List<QFilter> filters = e.getCustomQFilters();
		if(filters == null) {
			filters = new ArrayList<QFilter>();
		}
		
		if(!StringUtil.isEmpty(filter_longnumber)) {
			// This is the same prefix match as the resource list, so "A.B" becomes "A.B%". The
			// list is set back on the event because it may be newly created.
			filters.add(new QFilter("data_flow.catalog.long_number", "like", filter_longnumber+"%"));
			e.setCustomQFilters(filters);
		}
	}
	
}
