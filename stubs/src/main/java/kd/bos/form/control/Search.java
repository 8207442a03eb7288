// Stand-in for the host platform's Search (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	public void setSearchKey(String text) {
		throw new UnsupportedOperationException();
	}

	public void addEnterListener(SearchEnterListener searchEnterListener) {
		throw new UnsupportedOperationException();
	}

	public String getSearchKey() {
		throw new UnsupportedOperationException();
	}
}
