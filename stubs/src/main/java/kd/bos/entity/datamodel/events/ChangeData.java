// Stand-in for the host platform's ChangeData: one changed value, with the row it is in.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
	private final int rowIndex;
	private final DynamicObject dataEntity;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	/** The row that changed: the form's data, or the entry row. */
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The entry row index, or -1 for a field of the form itself. */
	public int getRowIndex() {
		return rowIndex;
	}
}
