// Stand-in for the host platform's MainEntityType: the type of an entity (or form model) in the metadata files.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;

public class MainEntityType extends DynamicObjectType {
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			fields.put(p.getName(), p);
			DynamicObjectType entry = EntityTypes.itemType(p);
			if (entry != null) {
				for (IDataEntityProperty f : entry.getProperties()) {
					fields.putIfAbsent(f.getName(), f);
				}
			}
		}
		return fields;
	}
}
