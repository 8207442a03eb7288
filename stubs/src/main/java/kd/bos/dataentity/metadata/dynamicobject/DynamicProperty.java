// Stand-in for the host platform's DynamicProperty: one field of an entity or entry, as the metadata files declare it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	String name;
	String kind;
	String column;
	boolean stored = true;
	String label;
	DynamicObjectType itemType;
	String refField;
	Map<String, Object> filter;
	protected String baseEntityId;
	private LocaleString displayName;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		if (displayName == null) {
			displayName = new LocaleString(label == null ? name : label);
		}
		return displayName;
	}

	@Override
	public String toString() {
		return name;
	}
}
