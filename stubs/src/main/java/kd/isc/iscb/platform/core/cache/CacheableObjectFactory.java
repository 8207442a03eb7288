// Stand-in for the base platform's CacheableObjectFactory: builds the cached objects of one class from the rows of one entity.
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
	T create(DynamicObject row);

	/** The entity whose rows the objects are built from. */
	String entityType();

	Class<T> target();
}
