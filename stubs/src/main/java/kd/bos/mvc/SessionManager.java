// Stand-in for the host platform's SessionManager (signatures only until its issue gives it behaviour).
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
	public static SessionManager getCurrent() {
		throw new UnsupportedOperationException();
	}

	public IFormView getViewNoPlugin(String text) {
		throw new UnsupportedOperationException();
	}
}
