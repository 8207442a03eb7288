// Stand-in for the host platform's BasedataProp (signatures only until its issue gives it behaviour).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	public String getBaseEntityId() {
		throw new UnsupportedOperationException();
	}
}
