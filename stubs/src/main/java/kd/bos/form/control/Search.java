// Stand-in for the host platform's Search box: keeps its text; enter() is the user pressing enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> listeners = new ArrayList<>();
	private String searchKey;

	public void setSearchKey(String text) {
		this.searchKey = text;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void addEnterListener(SearchEnterListener listener) {
		listeners.add(listener);
	}

	/** The user types the text and presses enter. */
	public void enter(String text) {
		searchKey = text;
		formView().act(() -> {
			for (SearchEnterListener l : listeners) {
				l.search(new SearchEnterEvent(this, text));
			}
		});
	}
}
