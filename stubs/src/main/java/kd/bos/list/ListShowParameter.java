// Stand-in for the host platform's ListShowParameter: opens the list of a bill form's entity.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	/** The form id of a plain list, and of a list the user picks F7 values from. */
	public static final String LIST = "bos_list";
	public static final String F7_LIST = "bos_listf7";

	private String billFormId;
	private Object[] selectedRows;
	private final FilterParameter listFilterParameter = new FilterParameter();

	public ListShowParameter() {
		setFormId(LIST);
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** The primary keys of the rows shown selected when the list opens. */
	public void setSelectedRows(Object[] pks) {
		this.selectedRows = pks;
	}

	public Object[] getSelectedRows() {
		return selectedRows;
	}

	/** Filters that the list applies besides those of its plug-ins. */
	public FilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
