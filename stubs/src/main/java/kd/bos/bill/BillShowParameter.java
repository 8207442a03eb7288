// Stand-in for the host platform's BillShowParameter (signatures only until its issue gives it behaviour).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	public BillShowParameter() {
	}

	public void setPkId(Object value) {
		throw new UnsupportedOperationException();
	}

	public void setStatus(OperationStatus operationStatus) {
		throw new UnsupportedOperationException();
	}
}
