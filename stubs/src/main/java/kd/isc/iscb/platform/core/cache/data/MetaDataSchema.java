// Stand-in for the base platform's MetaDataSchema (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class MetaDataSchema {
	public static DynamicObject get(long id) {
		throw new UnsupportedOperationException();
	}
}
