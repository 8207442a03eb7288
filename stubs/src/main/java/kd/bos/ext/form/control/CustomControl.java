// Stand-in for the host platform's CustomControl (signatures only until its issue gives it behaviour).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	public void setData(Object value) {
		throw new UnsupportedOperationException();
	}
}
