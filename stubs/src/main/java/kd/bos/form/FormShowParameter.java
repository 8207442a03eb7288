// Stand-in for the host platform's FormShowParameter (signatures only until its issue gives it behaviour).
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	public FormShowParameter() {
	}

	public Object getCustomParam(String text) {
		throw new UnsupportedOperationException();
	}

	public Map<String,Object> getCustomParams() {
		throw new UnsupportedOperationException();
	}

	public String getFormId() {
		throw new UnsupportedOperationException();
	}

	public void setAppId(String text) {
		throw new UnsupportedOperationException();
	}

	public void setCaption(String text) {
		throw new UnsupportedOperationException();
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		throw new UnsupportedOperationException();
	}

	public void setCustomParams(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public String getAppId() {
		throw new UnsupportedOperationException();
	}

	public OpenStyle getOpenStyle() {
		throw new UnsupportedOperationException();
	}

	public String getPageId() {
		throw new UnsupportedOperationException();
	}

	public String getServiceAppId() {
		throw new UnsupportedOperationException();
	}

	public OperationStatus getStatus() {
		throw new UnsupportedOperationException();
	}

	public void setParentPageId(String text) {
		throw new UnsupportedOperationException();
	}

	public void setFormId(String text) {
		throw new UnsupportedOperationException();
	}

	public void setCustomParam(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setStatus(OperationStatus operationStatus) {
		throw new UnsupportedOperationException();
	}
}
