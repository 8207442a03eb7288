// Stand-in for the host platform's ListShowParameter (signatures only until its issue gives it behaviour).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	public ListShowParameter() {
	}

	public void setBillFormId(String text) {
		throw new UnsupportedOperationException();
	}

	public void setSelectedRows(Object[] objectValues) {
		throw new UnsupportedOperationException();
	}

	public String getBillFormId() {
		throw new UnsupportedOperationException();
	}
}
