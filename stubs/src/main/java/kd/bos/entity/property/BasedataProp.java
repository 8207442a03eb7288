// Stand-in for the host platform's BasedataProp: a reference field holding the id of another entity's row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
