// Stand-in for the host platform's ChangeData (signatures only until its issue gives it behaviour).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
	public Object getNewValue() {
		throw new UnsupportedOperationException();
	}

	public Object getOldValue() {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getDataEntity() {
		throw new UnsupportedOperationException();
	}

	public int getRowIndex() {
		throw new UnsupportedOperationException();
	}
}
