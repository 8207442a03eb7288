// Stand-in for the base platform's JavaValueConversionRule (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class JavaValueConversionRule {
	public Object cast(String text, ConnectionWrapper connectionWrapper, ConnectionWrapper connectionWrapper2) {
		throw new UnsupportedOperationException();
	}
}
