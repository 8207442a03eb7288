// Stand-in for the base platform's WebApi (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObject;

public class WebApi {
	public static WebApi get(long id) {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getCfg() {
		throw new UnsupportedOperationException();
	}
}
