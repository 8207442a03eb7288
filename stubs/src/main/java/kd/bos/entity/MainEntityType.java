// Stand-in for the host platform's MainEntityType (signatures only until its issue gives it behaviour).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public Map<String,IDataEntityProperty> getAllFields() {
		throw new UnsupportedOperationException();
	}
}
