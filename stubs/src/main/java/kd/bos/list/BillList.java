// Stand-in for the host platform's BillList: the list control of an entity; loads its rows from the data layer and keeps selection, focus and styles; clickRow(), doubleClickRow() and clickHyperLink() are the user's clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * refresh() asks the list plug-ins (for the list of a list view) and the set-filter listeners for
 * filters, adds its own and the list parameter's, lets the provider listeners hand over a data
 * provider, and loads the rows. Selection is kept by primary key across refreshes.
 */
public class BillList extends Control {
	/** The key of the list control of a list view. */
	public static final String KEY = "billlistap";

	private String billFormId;
	private final FilterParameter filterParameter = new FilterParameter();
	private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
	private final List<ListRowClickListener> doubleClickListeners = new ArrayList<>();
	private final List<SetFilterListener> filterListeners = new ArrayList<>();
	private final Set<Object> selected = new LinkedHashSet<>();
	private List<CellStyle> cellStyles = new ArrayList<>();
	private DynamicObjectCollection rows = new DynamicObjectCollection();
	private String orderBy;
	private Object focusPk;

	public String getBillFormId() {
		return billFormId;
	}

	/** The entity whose rows the list shows. */
	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void clearSelection() {
		selected.clear();
	}

	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		ListSelectedRowCollection all = new ListSelectedRowCollection();
		for (DynamicObject r : rows) {
			all.add(toRow(r));
		}
		return all;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		DynamicObject r = find(focusPk);
		return r == null ? null : toRow(r);
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection s = new ListSelectedRowCollection();
		for (DynamicObject r : rows) {
			if (selected.contains(r.getPkValue())) {
				s.add(toRow(r));
			}
		}
		return s;
	}

	public Object getFocusRowPkId() {
		return focusPk;
	}

	/** Reloads the rows. */
	public void refresh() {
		SetFilterEvent e = new SetFilterEvent();
		if (view instanceof ListView && KEY.equals(key)) {
			for (AbstractFormPlugin p : formView().getPlugins()) {
				if (p instanceof AbstractListPlugin) {
					((AbstractListPlugin) p).setFilter(e);
				}
			}
		}
		for (SetFilterListener l : filterListeners) {
			l.setFilter(e);
		}
		List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
		if (e.getCustomQFilters() != null) {
			filters.addAll(e.getCustomQFilters());
		}
		if (view.getFormShowParameter() instanceof ListShowParameter && KEY.equals(key)) {
			filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
		}
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
		for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
			l.createListDataProvider(args);
		}
		ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
		provider.setQuery(billFormId, filters, orderBy);
		rows = provider.getData(0, Integer.MAX_VALUE);
	}

	/** The user selects (or unselects) the row; a selected row takes the focus. */
	public void selectRows(int row, boolean select) {
		Object pk = rows.get(row).getPkValue();
		if (select) {
			selected.add(pk);
			focusPk = pk;
		} else {
			selected.remove(pk);
		}
	}

	public void setCellStyle(List<CellStyle> styles) {
		this.cellStyles = styles;
	}

	public List<CellStyle> getCellStyles() {
		return cellStyles;
	}

	/** Sorts by the field, ascending for 1 and descending otherwise, from the next load on. */
	public void setRowSort(String field, int sortType) {
		orderBy = sortType == 1 ? field : field + " desc";
	}

	/** The list's own filter, in place of the one it had. */
	public void setFilter(QFilter filter) {
		filterParameter.setFilter(filter);
	}

	public FilterParameter getFilterParameter() {
		return filterParameter;
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		providerListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		linkListeners.add(listener);
	}

	public void addListRowDoubleClickListener(ListRowClickListener listener) {
		doubleClickListeners.add(listener);
	}

	public void addSetFilterListener(SetFilterListener listener) {
		filterListeners.add(listener);
	}

	/** The rows from start on, each a list of the values of the list's columns. */
	public Map<String, Object> getQingData(int start, int count) {
		List<String> columns = formView().getListColumns(key);
		List<List<Object>> data = new ArrayList<>();
		for (int i = start; i < rows.size() && i - start < count; i++) {
			List<Object> values = new ArrayList<>();
			for (String c : columns) {
				values.add(rows.get(i).get(c));
			}
			data.add(values);
		}
		Map<String, Object> qing = new HashMap<>();
		qing.put("columns", columns);
		qing.put("rows", data);
		return qing;
	}

	/** The rows the list shows. */
	public DynamicObjectCollection getRows() {
		return rows;
	}

	/** The user clicks the row: it alone is selected and the list plug-ins are told. */
	public void clickRow(int row) {
		selected.clear();
		selectRows(row, true);
		ListRowClickEvent e = new ListRowClickEvent(this, getCurrentSelectedRowInfo(), getSelectedRows());
		formView().act(() -> formView().fire(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).listRowClick(e);
			}
		}));
	}

	public void doubleClickRow(int row) {
		selected.clear();
		selectRows(row, true);
		ListRowClickEvent e = new ListRowClickEvent(this, getCurrentSelectedRowInfo(), getSelectedRows());
		formView().act(() -> {
			for (ListRowClickListener l : doubleClickListeners) {
				l.listRowDoubleClick(e);
			}
		});
	}

	/**
	 * The user clicks the link in a cell of the row. Unless a list plug-in cancels it, the row's
	 * record opens in its bill form.
	 */
	public void clickHyperLink(String field, int row) {
		focusPk = rows.get(row).getPkValue();
		BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, field, row, toRow(rows.get(row)));
		formView().act(() -> {
			HyperLinkClickArgs args = new HyperLinkClickArgs(e);
			if (view instanceof ListView && KEY.equals(key)) {
				formView().fire(p -> {
					if (p instanceof AbstractListPlugin) {
						((AbstractListPlugin) p).billListHyperLinkClick(args);
					}
				});
			}
			for (HyperLinkClickListener l : linkListeners) {
				l.hyperLinkClick(e);
			}
			if (!args.isCancel() && view instanceof ListView && KEY.equals(key)) {
				BillShowParameter bill = new BillShowParameter();
				bill.setFormId(billFormId);
				bill.setPkId(focusPk);
				view.showForm(bill);
			}
		});
	}

	private DynamicObject find(Object pk) {
		for (DynamicObject r : rows) {
			if (r.getPkValue().equals(pk)) {
				return r;
			}
		}
		return null;
	}

	private static ListSelectedRow toRow(DynamicObject r) {
		boolean named = r.getDataEntityType().getProperties().containsKey("name");
		boolean numbered = r.getDataEntityType().getProperties().containsKey("number");
		return new ListSelectedRow(r.getPkValue(), numbered ? r.getString("number") : null, named ? r.getString("name") : null);
	}
}
