// Stand-in for the host platform's AppMetadata (signatures only until its issue gives it behaviour).
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
	public List<AppMenuElement> getAppMenus() {
		throw new UnsupportedOperationException();
	}
}
