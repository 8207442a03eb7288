// Stand-in for the base platform's ImportDynamicObject (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dts;

import java.io.InputStream;

public class ImportDynamicObject {
	public static void innerImport(InputStream inputStream) {
		throw new UnsupportedOperationException();
	}
}
