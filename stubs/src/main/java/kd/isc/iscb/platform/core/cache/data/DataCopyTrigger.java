// Replacement for the base platform's DataCopyTrigger: a start scheme of a data copy (isc_data_copy_trigger).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopyTrigger {
	/**
	 * Read from the data layer on each call, so an edit shows at once; a missing id fails.
	 */
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
	}
}
