// Stand-in for the host platform's AppMenuElement: a menu of an app and the form it opens.
package kd.bos.entity.devportal;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
	private final String id;
	private final String parentId;
	private final LocaleString name;
	private final String visible;
	private final String formId;
	private final String billFormId;
	private final Map<String, Object> params;

	public AppMenuElement(String id, String parentId, String name, String visible, String formId, String billFormId,
			Map<String, Object> params) {
		this.id = id;
		this.parentId = parentId;
		this.name = new LocaleString(name);
		this.visible = visible;
		this.formId = formId;
		this.billFormId = billFormId;
		this.params = params;
	}

	public String getId() {
		return id;
	}

	public LocaleString getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	/** "1" for a menu shown to the user. */
	public String getVisible() {
		return visible;
	}

	public String getFormId() {
		return formId;
	}

	/** The bill form of a list menu, else null. */
	public String getBillFormId() {
		return billFormId;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
