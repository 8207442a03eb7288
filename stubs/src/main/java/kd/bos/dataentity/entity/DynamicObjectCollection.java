// Stand-in for the host platform's DynamicObjectCollection (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	public DynamicObject addNew() {
		throw new UnsupportedOperationException();
	}

	public DynamicObjectType getDynamicObjectType() {
		throw new UnsupportedOperationException();
	}
}
