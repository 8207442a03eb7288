// Stand-in for the host platform's list view: a form whose list control "billlistap" shows the rows of the bill form's entity; its operations act on the selected rows.
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
	public ListView(ListShowParameter param, FormView parent, FormMetadata meta) {
		super(param, parent, meta);
	}

	private BillList list() {
		return getControl(BillList.KEY);
	}

	private String billFormId() {
		return ((ListShowParameter) param).getBillFormId();
	}

	@Override
	public String getEntityId() {
		return billFormId();
	}

	@Override
	protected String defaultControl(String key) {
		return BillList.KEY.equals(key) ? "BillList " + billFormId() : super.defaultControl(key);
	}

	/** Loads the list and selects the rows the parameter names. */
	@Override
	protected void bindData() {
		super.bindData();
		BillList list = list();
		list.refresh();
		Object[] pks = ((ListShowParameter) param).getSelectedRows();
		List<Object> selected = pks == null ? List.of() : Arrays.asList(pks);
		for (int i = 0; i < list.getRows().size(); i++) {
			if (selected.contains(list.getRows().get(i).getPkValue())) {
				list.selectRows(i, true);
			}
		}
	}

	@Override
	protected ListSelectedRowCollection selectedRows() {
		return list().getSelectedRows();
	}

	/** The standard operations on the selected rows of the list's entity. */
	@Override
	protected void perform(String type, String entry, OperateOption option, OperationResult result) {
		switch (type) {
		case "delete":
			OperationResult deleted = OperationServiceHelper.executeOperate("delete", billFormId(), selectedRows().getPrimaryKeyValues(), option);
			result.getSuccessPkIds().addAll(deleted.getSuccessPkIds());
			result.getAllErrorOrValidateInfo().addAll(deleted.getAllErrorOrValidateInfo());
			list().clearSelection();
			list().refresh();
			break;
		case "refresh":
			list().refresh();
			break;
		case "new":
			showBill(null, OperationStatus.ADDNEW);
			break;
		case "modify":
			Object pk = list().getFocusRowPkId();
			if (pk != null) {
				showBill(pk, OperationStatus.EDIT);
			}
			break;
		case "returndata":
			returnDataToParent(selectedRows());
			close();
			break;
		default:
			// an operation of no standard kind succeeds for each selected row
			result.getSuccessPkIds().addAll(Arrays.asList(selectedRows().getPrimaryKeyValues()));
			break;
		}
	}

	private void showBill(Object pk, OperationStatus status) {
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId(billFormId());
		bill.setPkId(pk);
		bill.setStatus(status);
		showForm(bill);
	}
}
