// Stand-in for the host platform's AbstractListPlugin: the base of list plug-ins; the list view tells it of its filters, row clicks and link clicks.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
	public AbstractListPlugin() {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void listRowClick(ListRowClickEvent e) {
	}

	/** The primary key of the list's focused row. */
	public Object getFocusRowPkId() {
		BillList list = getControl(BillList.KEY);
		return list == null ? null : list.getFocusRowPkId();
	}
}
