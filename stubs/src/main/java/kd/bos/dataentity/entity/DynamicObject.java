// Stand-in for the host platform's DynamicObject (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
	public DynamicObject(DynamicObjectType dynamicObjectType) {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(String text) {
		throw new UnsupportedOperationException();
	}

	public DynamicObjectType getDataEntityType() {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getDynamicObject(String text) {
		throw new UnsupportedOperationException();
	}

	public DynamicObjectCollection getDynamicObjectCollection(String text) {
		throw new UnsupportedOperationException();
	}

	public int getInt(String text) {
		throw new UnsupportedOperationException();
	}

	public Object getPkValue() {
		throw new UnsupportedOperationException();
	}

	public String getString(String text) {
		throw new UnsupportedOperationException();
	}

	public Object get(String text) {
		throw new UnsupportedOperationException();
	}

	public long getLong(String text) {
		throw new UnsupportedOperationException();
	}

	public void set(String text, Object value) {
		throw new UnsupportedOperationException();
	}
}
