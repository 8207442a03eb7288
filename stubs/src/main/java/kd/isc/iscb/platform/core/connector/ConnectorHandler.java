// Stand-in extension point of the base platform's connector operations: ConnectorUtil.enable and disable hand an object to the handler of its entity, found through java.util.ServiceLoader.
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public interface ConnectorHandler {
	/**
	 * The entity whose objects this handler enables and disables.
	 */
	String entityType();

	void enable(DynamicObject obj);

	void disable(DynamicObject obj);
}
