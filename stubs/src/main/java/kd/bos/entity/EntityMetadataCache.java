// Stand-in for the host platform's EntityMetadataCache: the entity types of the metadata files, and the F7 filters of their reference fields.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.EntityTypes;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.Orm;

public class EntityMetadataCache {
	/** The "filter" a reference field declares ({"property", "cp", "value"}), or null. */
	public static FilterCondition getBaseDataFieldFilterMeta(String entity, String field) {
		IDataEntityProperty p = getDataEntityType(entity).getProperty(field);
		Map<String, Object> filter = p == null ? null : EntityTypes.filter(p);
		return filter == null ? null : new FieldFilter(filter);
	}

	public static MainEntityType getDataEntityType(String entity) {
		return Orm.type(entity);
	}

	private static final class FieldFilter extends FilterCondition {
		FieldFilter(Map<String, Object> filter) {
			super((String) filter.get("property"), (String) filter.get("cp"), filter.get("value"));
		}
	}
}
