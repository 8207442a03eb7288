// Replacement for the base platform's ConnectionConfig: the settings of a database link (isc_database_link).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConnectionConfig {
	/**
	 * Read from the data layer on each call, so an edit shows at once; a missing id fails.
	 */
	public static DynamicObject getConfig(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
	}
}
