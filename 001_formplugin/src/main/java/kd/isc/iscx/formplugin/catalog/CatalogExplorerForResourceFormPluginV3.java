/*
 * Narrows the resource list in the catalog explorer. After binding, it hides the "flex_group"
 * panel when the form was opened with a menu resource type. On each filter pass it adds
 * long-number prefix and type-group conditions taken from the page cache, then adds
 * resource-isolation conditions from the show parameters.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class CatalogExplorerForResourceFormPluginV3 extends CatalogExplorerBasePluginV3 {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String menuIscxResType = D.s(customParams.get("menu_iscx_res_type"));
		// Any non-empty value hides the panel, whatever it is; an absent or empty one leaves the
		// panel shown.
		if (!StringUtil.isEmpty(menuIscxResType)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flex_group" });
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		String filter_longnumber = this.getView().getPageCache().get("filter_longnumber");
		String res_type_group = this.getView().getPageCache().get("res_type_group");
		List<QFilter> filters = e.getCustomQFilters();
		// The event may carry no filter list, so a fresh one is made, and setCustomQFilters below
		// is what attaches it to the event.
		if(filters == null) {
			filters = new ArrayList<QFilter>();
		}
		
		if(!StringUtil.isEmpty(filter_longnumber)) {
			// Prefix match: a cached value "A.B" becomes "A.B%", matching that catalog and every
			// long number that starts with it.
			filters.add(new QFilter("catalog.long_number", "like", filter_longnumber+"%"));
			e.setCustomQFilters(filters);
		}
		
		if(!StringUtil.isEmpty(res_type_group)) {
			filters.add(new QFilter("type.group", "=", res_type_group));
			e.setCustomQFilters(filters);
		}
		
		//单页多资源隔离
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// This runs on every pass, after any cached conditions have been added.
		ResourceIsolateUtil.setListFilter(e,customParams);
		
	}

}
