// Stand-in for the host platform's IDataModel (signatures only until its issue gives it behaviour).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	default DynamicObject getDataEntity() {
		throw new UnsupportedOperationException();
	}

	default DynamicObject getDataEntity(boolean flag) {
		throw new UnsupportedOperationException();
	}

	default int getEntryCurrentRowIndex(String text) {
		throw new UnsupportedOperationException();
	}

	default DynamicObjectCollection getEntryEntity(String text) {
		throw new UnsupportedOperationException();
	}

	default int getEntryRowCount(String text) {
		throw new UnsupportedOperationException();
	}

	default Object getValue(String text) {
		throw new UnsupportedOperationException();
	}

	default void setDataChanged(boolean flag) {
		throw new UnsupportedOperationException();
	}

	default MainEntityType getDataEntityType() {
		throw new UnsupportedOperationException();
	}

	default DynamicObject getEntryRowEntity(String text, int number) {
		throw new UnsupportedOperationException();
	}

	default void setValue(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	default void setValue(String text, Object value, int number) {
		throw new UnsupportedOperationException();
	}
}
