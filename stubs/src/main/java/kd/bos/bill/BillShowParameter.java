// Stand-in for the host platform's BillShowParameter: opens the bill form of an entity, on the record of a primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public BillShowParameter() {
	}

	public Object getPkId() {
		return pkId;
	}

	/** The key also goes to the custom parameter "pk_id", where forms that load their record read it. */
	public void setPkId(Object pkId) {
		this.pkId = pkId;
		setCustomParam("pk_id", pkId);
		if (pkId != null && getStatus() == OperationStatus.ADDNEW) {
			setStatus(OperationStatus.EDIT);
		}
	}
}
