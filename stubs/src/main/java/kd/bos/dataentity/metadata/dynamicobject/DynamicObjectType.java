// Stand-in for the host platform's DynamicObjectType: an entity or entry type read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	String name;
	String table;
	boolean longPk = true;
	boolean stored = true;
	final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	void add(IDataEntityProperty property) {
		properties.remove(properties.get(property.getName()));
		properties.add(property);
	}

	@Override
	public String toString() {
		return name;
	}
}
