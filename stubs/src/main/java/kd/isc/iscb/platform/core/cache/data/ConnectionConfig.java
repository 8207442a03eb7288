// Stand-in for the base platform's ConnectionConfig (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class ConnectionConfig {
	public static DynamicObject getConfig(long id) {
		throw new UnsupportedOperationException();
	}
}
