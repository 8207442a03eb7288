// Stand-in for the host platform's form model: the data of a form (one row of its entity, with entry rows) and its changes.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntries);

	int getEntryCurrentRowIndex(String entry);

	DynamicObjectCollection getEntryEntity(String entry);

	int getEntryRowCount(String entry);

	Object getValue(String key);

	void setDataChanged(boolean changed);

	MainEntityType getDataEntityType();

	DynamicObject getEntryRowEntity(String entry, int row);

	/** Sets a field (of the focused row for an entry field) and fires propertyChanged when it changes. */
	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);
}
