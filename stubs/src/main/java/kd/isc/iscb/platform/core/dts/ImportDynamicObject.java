// Replacement for the base platform's import of data packages (.dts): a package is JSON text {entity: [row, ...]}, a row being {field: value}, references by id, entries as lists of rows; the rows are saved through the data layer, keeping their ids.
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ImportDynamicObject {
	public static void innerImport(InputStream in) {
		Map<String, List<Map<String, Object>>> entities;
		try {
			entities = Json.toObject(new String(in.readAllBytes(), D.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Map.Entry<String, List<Map<String, Object>>> e : entities.entrySet()) {
			List<DynamicObject> rows = new ArrayList<>();
			for (Map<String, Object> values : e.getValue()) {
				DynamicObject row = BusinessDataServiceHelper.newDynamicObject(e.getKey());
				fill(row, values);
				rows.add(row);
			}
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject row, Map<String, Object> values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			IDataEntityProperty p = row.getDataEntityType().getProperties().get(v.getKey());
			if (p != null && EntityTypes.itemType(p) != null) {
				DynamicObjectCollection entries = row.getDynamicObjectCollection(v.getKey());
				for (Object item : (List<Object>) v.getValue()) {
					fill(entries.addNew(), (Map<String, Object>) item);
				}
			} else {
				row.set(v.getKey(), v.getValue());
			}
		}
	}
}
