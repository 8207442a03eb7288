/*
 * Lets the user pick an icon from the icon repository and returns its stored icon_url to the
 * parent form. A card entry lists groups: an "ALL" row, then one row per distinct group in the
 * repository table. Clicking a group row or entering search text resets the bill list's filter and
 * reloads it. A nested data provider turns each row's icon_url into a full URL. beforeBindData
 * installs that provider before the first list load, and afterBindData builds the group rows and
 * selects the first one.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class IconSelectorFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SearchEnterListener {

	private static final String BILLLISTAP = "billlistap";
	private static final String ENTRYENTITY = "entryentity";
	private static final String GROUP = "group";
	private static final String GROUP_NAME = "group_name";
	private static final String LOGO = "icon_url";
	/**
	 * Any "localhost" in the domain context URL is replaced with the machine's local address
	 * before icon URLs are built.
	 */
	private static final String LOCALHOST = "localhost";

	/**
	 * The hyperlink and search listeners are attached only when the entry grid control exists, and
	 * the "searchap" control is cast to Search.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
			Search search = (Search) getControl("searchap");
			search.addEnterListener(this);
		}
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// An empty search text leaves the list's current filter in place, so an earlier group
		// filter still applies.
		BillList iconList = iconListAfterSearchFilter(evt);
		refreshIconList(iconList);
		setDefaultGroup();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// Only the "ok" operation is handled, and it needs exactly one selected row; zero or
		// several rows show an error and keep the form open.
		if ("ok".equals(eventArgs.getOperateKey())) {
			BillList iconList = (BillList) getControl("billlistap");
			ListSelectedRowCollection selectedIcon = iconList.getSelectedRows();
			if (selectedIcon.size() == 1) {
				long pk = D.l(selectedIcon.get(0).getPrimaryKeyValue());
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "iscx_icon_repository");
				Map<String, Object> returns = new HashMap<String, Object>(1);
				// The value comes from loadSingle, not from the list, so it is the stored icon_url
				// without the URL prefix the data provider adds.
				returns.put(LOGO, obj.get(LOGO));
				getView().returnDataToParent(returns);
				getView().close();
			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("请先选择图标。", "IconSelectorFormPlugin_0", "isc-iscx-platform-formplugin"));
			}
		}
	}

	/**
	 * After initIconGroup has run, row 0 is the "ALL" row.
	 */
	private void setDefaultGroup() {
		CardEntry cardEntry = getControl(ENTRYENTITY);
		cardEntry.selectRows(0);
	}

	/**
	 * Each returned row holds one column, the distinct FGROUP value, which initIconGroup reads at
	 * index 0; the connection is closed in finally even if the query throws.
	 */
	private List<DataRow> queryResType() {
		Connection cn = TX.__getConnection("ISCB", true);
		String sql = "SELECT DISTINCT FGROUP FROM T_ISCX_ICON_REPOSITORY";
		try {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = (BillList) getControl(BILLLISTAP);
		// Registering the provider here means the first list load already returns full icon URLs.
		billList.addCreateListDataProviderListener(new iconDataProvider());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initIconGroup();
	}

	/**
	 * The entry is cleared first so that a rebind does not duplicate rows; for example, groups "A"
	 * and "B" give the rows ALL, A, B, with each group row's name and code both set to the raw
	 * group value.
	 */
	private void initIconGroup() {
		DynamicObjectCollection entry = getModel().getEntryEntity(ENTRYENTITY);
		entry.clear();
		DynamicObject obj = entry.addNew();
		obj.set(GROUP_NAME, ResManager.loadKDString("全部", "IconSelectorFormPlugin_1", "isc-iscx-platform-formplugin"));
		obj.set("group_code", "ALL");
		for (kd.isc.iscb.util.db.DataRow dataRow : queryResType()) {
			obj = entry.addNew();
			String value = D.s(dataRow.getValue(0));
			obj.set(GROUP_NAME, value);
			obj.set("group_code", value);
		}
		getView().updateView(ENTRYENTITY);
		setDefaultGroup();
	}

	private BillList iconListAfterSearchFilter(SearchEnterEvent evt) {
		String searchText = evt.getText();
		BillList iconList = (BillList) getControl(BILLLISTAP);
		if (StringUtils.isNotEmpty(searchText)) {
			// The text is wrapped for a contains match, so "cloud" becomes "%cloud%". setFilter
			// replaces the list's filter, so any group filter is dropped.
			iconList.getFilterParameter().setFilter(new QFilter("name", "ilike", "%" + searchText + "%"));
		}
		return iconList;
	}

	private BillList iconListAfterGroupFilter(HyperLinkClickEvent evt) {
		DynamicObjectCollection collection = getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTRYENTITY);
		// The clicked row index maps directly to a row of the group entry.
		String groupName = (collection.get(evt.getRowIndex())).getString("group_code");
		// A null filter for "ALL" removes the group restriction; any other code filters on an
		// exact group match.
		QFilter filter = "ALL".equals(groupName) ? null : new QFilter(GROUP, "=", groupName);
		BillList iconList = (BillList) getControl(BILLLISTAP);
		iconList.getFilterParameter().setFilter(filter);
		return iconList;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Clicks that report a negative row index are ignored.
		if (evt.getRowIndex() >= 0) {
			BillList billList = iconListAfterGroupFilter(evt);
			refreshIconList(billList);
		}
	}

	private void refreshIconList(BillList billList) {
		// Another provider listener is added on each refresh, and updateView then reloads the list
		// through it.
		billList.addCreateListDataProviderListener(new iconDataProvider());
		getView().updateView(BILLLISTAP);
	}

	/**
	 * Acts as both the data provider and the listener that installs it, by handing itself to the
	 * create-provider event.
	 */
	static class iconDataProvider extends ListDataProvider implements CreateListDataProviderListener {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// Only the first row's type is checked for an icon_url property; empty pages and lists
			// without that field are returned unchanged.
			if (!rows.isEmpty()
					&& rows.get(0).getDataEntityType().getProperties().containsKey(LOGO)) {
				setIconUrl(rows);
			}
			return rows;
		}

		private void setIconUrl(DynamicObjectCollection rows) {
			String url = UrlService.getDomainContextUrl().replace(LOCALHOST, NetUtil.getLocalAddress());
			for (DynamicObject row : rows) {
				row.set(LOGO, url + "/kingdee/isc/icons/" + D.s(row.get(LOGO)));
			}
		}

		@Override
		public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
			args.setListDataProvider(this);
		}
	}
}
