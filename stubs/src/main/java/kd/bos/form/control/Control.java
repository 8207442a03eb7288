// Stand-in for the host platform's Control: a control of a view, by key; click() is the user's click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
	protected String key;
	protected IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** The user clicks the control: its click listeners are told. */
	public void click() {
		formView().act(() -> {
			for (ClickListener l : new ArrayList<>(clickListeners)) {
				l.click(new EventObject(this));
			}
		});
	}

	protected FormView formView() {
		return (FormView) view;
	}
}
