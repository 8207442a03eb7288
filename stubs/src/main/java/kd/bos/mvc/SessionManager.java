// Stand-in for the host platform's SessionManager: finds the open views of this process by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	/** The open view of the page id, or null. */
	public IFormView getViewNoPlugin(String pageId) {
		return FormView.find(pageId);
	}
}
