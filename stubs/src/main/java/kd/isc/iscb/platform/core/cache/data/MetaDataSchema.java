// Replacement for the base platform's MetaDataSchema: an integration object's metadata (isc_metadata_schema).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaDataSchema {
	/**
	 * Read from the data layer on each call, so an edit shows at once; a missing id fails.
	 */
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
	}
}
