// Stand-in for the host platform's TreeMenu: the app's navigation menu; a menu click opens the menu's form.
package kd.bos.form.control;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class TreeMenu extends Control {
	private String appId = "iscx";

	/** The app whose menus this control shows. */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void treeMenuClick(String parentId, String menuId) {
		for (AppMenuElement menu : AppMetaServiceHelper.loadAppMetadataById(appId, false).getAppMenus()) {
			if (menu.getId().equals(menuId)) {
				FormShowParameter p;
				if (menu.getBillFormId() != null) {
					p = new ListShowParameter();
					((ListShowParameter) p).setBillFormId(menu.getBillFormId());
				} else {
					p = new FormShowParameter();
				}
				p.setFormId(menu.getFormId());
				p.setAppId(appId);
				p.getCustomParams().putAll(menu.getParams());
				p.setCaption(menu.getName().getLocaleValue());
				p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				view.showForm(p);
			}
		}
	}
}
