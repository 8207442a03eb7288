// Replacement for the base platform's DataCopySchema: a data-copy scheme (isc_data_copy).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopySchema {
	/**
	 * Read from the data layer on each call, so an edit shows at once; a missing id fails.
	 */
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
	}
}
