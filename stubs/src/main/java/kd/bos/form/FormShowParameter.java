// Stand-in for the host platform's FormShowParameter: which form to open, with what parameters, and whom to tell when it closes.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private String formId;
	private String appId;
	private String caption;
	private String parentPageId;
	private final String pageId = UUID.randomUUID().toString().replace("-", "");
	private Map<String, Object> customParams = new HashMap<>();
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private OperationStatus status = OperationStatus.ADDNEW;

	public FormShowParameter() {
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	/** The map itself is kept, so the caller and the form share it. */
	public void setCustomParams(Map<String, Object> params) {
		this.customParams = params;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The app whose services the form uses: its own app. */
	public String getServiceAppId() {
		return appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	/** Fixed when the parameter is made, so a caller can find the view before it opens. */
	public String getPageId() {
		return pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
}
