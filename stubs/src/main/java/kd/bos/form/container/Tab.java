// Stand-in for the host platform's Tab: keeps its pages (named in the form metadata) and the active one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
	private final List<String> pages = new ArrayList<>();
	private String activeKey;

	/** The keys of the tab's pages. */
	public void setPageKeys(List<String> keys) {
		pages.clear();
		pages.addAll(keys);
	}

	public void activeTab(String key) {
		this.activeKey = key;
	}

	public String getActiveKey() {
		return activeKey;
	}

	public List<Control> getItems() {
		List<Control> items = new ArrayList<>();
		for (String k : pages) {
			items.add(view.getControl(k));
		}
		return items;
	}
}
