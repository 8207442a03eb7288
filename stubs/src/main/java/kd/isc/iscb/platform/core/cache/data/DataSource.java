// Replacement for the base platform's DataSource: a data source (isc_data_source) and the database link it reads through.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataSource {
	private final DynamicObject config;

	private DataSource(DynamicObject config) {
		this.config = config;
	}

	/**
	 * Read from the data layer on each call; a missing id fails.
	 */
	public static DataSource get(long id) {
		return new DataSource(BusinessDataServiceHelper.loadSingle(id, "isc_data_source"));
	}

	public DynamicObject getConfig() {
		return config;
	}

	/**
	 * The id of the data source's database link, 0 when it has none.
	 */
	public long getDbLink() {
		return config.getLong("dblink_id");
	}
}
