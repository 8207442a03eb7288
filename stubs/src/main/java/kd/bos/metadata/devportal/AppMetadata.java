// Stand-in for the host platform's AppMetadata: an app and its menus.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
	private final List<AppMenuElement> menus;

	public AppMetadata(List<AppMenuElement> menus) {
		this.menus = menus;
	}

	public List<AppMenuElement> getAppMenus() {
		return menus;
	}
}
