// Stand-in for the host platform's Tab (signatures only until its issue gives it behaviour).
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
	public void activeTab(String text) {
		throw new UnsupportedOperationException();
	}

	public List<Control> getItems() {
		throw new UnsupportedOperationException();
	}
}
