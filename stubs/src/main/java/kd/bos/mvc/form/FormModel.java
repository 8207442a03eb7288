// Stand-in for the host platform's form model: one row of the form's entity (or of a model with no fields, which keeps what is set), with its entries' focused rows; a change fires propertyChanged.
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {
	private final FormView view;
	private final MainEntityType type;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject data;
	private boolean changed;

	FormModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
		this.data = new DynamicObject(type);
	}

	void createNewData() {
		data = new DynamicObject(type);
		currentRows.clear();
		changed = false;
	}

	void load(Object pk) {
		data = BusinessDataServiceHelper.loadSingle(pk, type.getName());
		currentRows.clear();
		changed = false;
	}

	/** Whether the model holds rows of a stored entity. */
	boolean isStored() {
		return type.getName() != null && EntityTypes.stored(type);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntries) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int row) {
		return getEntryEntity(entry).get(row);
	}

	/** The focused row: the one set last, else the first; -1 for an empty entry. */
	@Override
	public int getEntryCurrentRowIndex(String entry) {
		int size = getEntryRowCount(entry);
		return size == 0 ? -1 : Math.min(currentRows.getOrDefault(entry, 0), size - 1);
	}

	public void setEntryCurrentRowIndex(String entry, int row) {
		currentRows.put(entry, row);
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isDataChanged() {
		return changed;
	}

	/** The entry whose rows hold the field, or null for a field of the form itself. */
	public String getEntryOf(String key) {
		if (type.getProperties().containsKey(key)) {
			return null;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicObjectType item = EntityTypes.itemType(p);
			if (item != null && item.getProperties().containsKey(key)) {
				return p.getName();
			}
		}
		return null;
	}

	/** The focused row of the field's entry, or -1 for a field of the form itself. */
	public int getEntryCurrentRowIndexOf(String key) {
		String entry = getEntryOf(key);
		return entry == null ? -1 : getEntryCurrentRowIndex(entry);
	}

	/** The field of the form or of an entry; a name the model does not declare gets a plain field. */
	public IDataEntityProperty getProperty(String key) {
		IDataEntityProperty p = declared(key);
		if (p == null && key.endsWith("_id")) {
			p = declared(key.substring(0, key.length() - 3));
		}
		return p != null ? p : new IDataEntityProperty() {
			@Override
			public LocaleString getDisplayName() {
				return new LocaleString(key);
			}

			@Override
			public String getName() {
				return key;
			}
		};
	}

	/** The field as the form's entity or one of its entries declares it, or null. */
	IDataEntityProperty declared(String key) {
		String entry = getEntryOf(key);
		DynamicObjectType t = entry == null ? type : EntityTypes.itemType(type.getProperties().get(entry));
		return t.getProperties().get(key);
	}

	@Override
	public Object getValue(String key) {
		String entry = getEntryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		int row = getEntryCurrentRowIndex(entry);
		return row < 0 ? null : getEntryRowEntity(entry, row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, getEntryCurrentRowIndexOf(key));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = getEntryOf(key);
		if (entry != null && row < 0) {
			return;
		}
		DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
		Object old = target.get(key);
		Object oldId = id(old);
		target.set(key, value);
		Object now = target.get(key);
		if (!(now instanceof Collection) && !Objects.equals(oldId, id(now))) {
			changed = true;
			ChangeData change = new ChangeData(entry == null ? -1 : row, target, old, now);
			view.fire(p -> p.propertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[] { change })));
		}
	}

	private static Object id(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
