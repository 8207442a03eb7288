// Stand-in for the base platform's CacheableObjectFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
	T create(DynamicObject dynamicObject);

	String entityType();

	Class<T> target();
}
