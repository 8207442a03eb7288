// Stand-in for the host platform's AppMenuElement (signatures only until its issue gives it behaviour).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
	public String getId() {
		throw new UnsupportedOperationException();
	}

	public LocaleString getName() {
		throw new UnsupportedOperationException();
	}

	public String getParentId() {
		throw new UnsupportedOperationException();
	}

	public String getVisible() {
		throw new UnsupportedOperationException();
	}
}
