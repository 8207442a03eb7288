// Stand-in for the base platform's WebApiDispatcher (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.api.webapi;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class WebApiDispatcher {
	public static Object executeWithConnection(WebApi webApi, Map<String,Object> map, Map map2, Map map3, ConnectionWrapper connectionWrapper) {
		throw new UnsupportedOperationException();
	}
}
