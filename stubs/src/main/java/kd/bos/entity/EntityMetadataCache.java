// Stand-in for the host platform's EntityMetadataCache (signatures only until its issue gives it behaviour).
package kd.bos.entity;

import kd.bos.entity.filter.FilterCondition;

public class EntityMetadataCache {
	public static FilterCondition getBaseDataFieldFilterMeta(String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public static MainEntityType getDataEntityType(String text) {
		throw new UnsupportedOperationException();
	}
}
