// Stand-in for the host platform's BillList (signatures only until its issue gives it behaviour).
package kd.bos.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
	public void clearSelection() {
		throw new UnsupportedOperationException();
	}

	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		throw new UnsupportedOperationException();
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		throw new UnsupportedOperationException();
	}

	public ListSelectedRowCollection getSelectedRows() {
		throw new UnsupportedOperationException();
	}

	public void refresh() {
		throw new UnsupportedOperationException();
	}

	public void selectRows(int number, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void setCellStyle(List<CellStyle> list) {
		throw new UnsupportedOperationException();
	}

	public void setFilter(QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public void setRowSort(String text, int number) {
		throw new UnsupportedOperationException();
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener createListDataProviderListener) {
		throw new UnsupportedOperationException();
	}

	public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
		throw new UnsupportedOperationException();
	}

	public void addListRowDoubleClickListener(ListRowClickListener listRowClickListener) {
		throw new UnsupportedOperationException();
	}

	public void addSetFilterListener(SetFilterListener setFilterListener) {
		throw new UnsupportedOperationException();
	}

	public FilterParameter getFilterParameter() {
		throw new UnsupportedOperationException();
	}

	public Map<String,Object> getQingData(int number, int number2) {
		throw new UnsupportedOperationException();
	}
}
