// Stand-in for the base platform's ServiceInvoker (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class ServiceInvoker {
	public ServiceInvoker(ConnectionWrapper connectionWrapper, Object value) {
		throw new UnsupportedOperationException();
	}
}
