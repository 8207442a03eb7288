// Stand-in for the host platform's AbstractListPlugin (signatures only until its issue gives it behaviour).
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
	public AbstractListPlugin() {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
	}

	public void setFilter(SetFilterEvent setFilterEvent) {
	}

	public Object getFocusRowPkId() {
		throw new UnsupportedOperationException();
	}

	public void listRowClick(ListRowClickEvent listRowClickEvent) {
	}
}
