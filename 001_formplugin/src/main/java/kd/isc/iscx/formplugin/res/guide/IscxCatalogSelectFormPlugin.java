/*
 * Serves as a catalog picker: the bill list is limited to catalogs of the type given in the form's
 * custom parameters, and optionally also by parent and grandparent name. The search box narrows
 * the list further by name or number, and the btn_ok operation returns the one selected row's id
 * and name to the opening form, then closes it. The catalog filter is rebuilt from the same custom
 * parameters both at first bind and on every search. Search events reach this plugin only after
 * registerListener has attached it to the search box.
 */
package kd.isc.iscx.formplugin.res.guide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class IscxCatalogSelectFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

	@Override
	public void beforeBindData(EventObject e) {

		super.beforeBindData(e);

		BillList billList = (BillList)this.getControl("billlistap");

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		QFilter qFilter = this.getCatalogQFilter(customParams);

		billList.setFilter(new QFilter("type","=",customParams.get("type")));

		billList.setFilter(qFilter);

	}



	/**
	 * Starts from the type filter and ANDs in each level only when its parameter is present; e.g.
	 * type T with parent A and no parent_parent yields type = T and parent.name = A.
	 */
	private QFilter getCatalogQFilter(Map<String, Object> customParams) {
		QFilter qFilter = this.getTypeQFilter(customParams);

		if(customParams.get("parent") != null){
			qFilter.and(new QFilter("parent.name","=",customParams.get("parent")));
		}

		if (customParams.get("parent_parent") != null) {
			qFilter.and(new QFilter("parent.parent.name","=",customParams.get("parent_parent")));
		}
		return qFilter;
	}

	private QFilter getTypeQFilter(Map<String, Object> customParams) {
		QFilter qFilter = new QFilter("type","=",customParams.get("type"));

		return qFilter;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here lets pressing Enter in the searchap box call search on this plugin.
		Search search = this.getControl("searchap");
		search.addEnterListener(this);

	}

	@Override
	public void search(SearchEnterEvent evt) {
		BillList billList = (BillList)this.getControl("billlistap");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Clearing first keeps repeated searches from piling up. The type and parent filters are
		// added back so a search stays within the requested catalogs.
		billList.getFilterParameter().getQFilters().clear();
		billList.getFilterParameter().getQFilters().add(getSearchFilter());
		billList.getFilterParameter().getQFilters().add(getCatalogQFilter(customParams));
		getView().updateView("billlistap");
	}

	/**
	 * Builds a case-insensitive contains match on name or number, so key ab becomes %ab% on both
	 * fields; returns null when the control is missing or the key is empty.
	 */
	private QFilter getSearchFilter() {
		Search search = this.getControl("searchap");
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			return new QFilter("name", "ilike", "%" + search.getSearchKey() + "%")
					.or(new QFilter("number", "ilike", "%" + search.getSearchKey() + "%"));
		}
		return null;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		if(eventArgs.getOperateKey().equals("btn_ok")){
			BillList billList = (BillList)this.getControl("billlistap");
			ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();

			// Zero or several selected rows return nothing and leave the form open.
			if(listSelectedRowCollection.size() == 1){
				Map<String,Object> map = new HashMap<>(2);
				map.put("id", listSelectedRowCollection.get(0).getPrimaryKeyValue());
				map.put("name", listSelectedRowCollection.get(0).getName());
				this.getView().returnDataToParent(map);
				getView().close();
			}
		}

	}

}
