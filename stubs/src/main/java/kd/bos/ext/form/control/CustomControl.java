// Stand-in for the host platform's CustomControl: a control drawn by client code; keeps the data sent to it; fireEvent() is an event it sends back.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;

public class CustomControl extends Control {
	private Object data;

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/** The client code sends an event with its arguments (JSON text) to the plug-ins. */
	public void fireEvent(String eventName, String eventArgs) {
		formView().act(() -> formView().fire(p -> p.customEvent(new CustomEventArgs(this, key, eventName, eventArgs))));
	}
}
