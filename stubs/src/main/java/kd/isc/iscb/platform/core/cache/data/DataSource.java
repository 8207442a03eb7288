// Stand-in for the base platform's DataSource (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSource {
	public static DataSource get(long id) {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getConfig() {
		throw new UnsupportedOperationException();
	}

	public long getDbLink() {
		throw new UnsupportedOperationException();
	}
}
