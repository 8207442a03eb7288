// Replacement for the base platform's WebApi: a web API of integration management (entity isc_apic_webapi), read afresh on every get.
package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WebApi {
	private final DynamicObject cfg;

	private WebApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static WebApi get(long id) {
		return new WebApi(BusinessDataServiceHelper.loadSingle(id, "isc_apic_webapi"));
	}

	/**
	 * The isc_apic_webapi row: url, method, the URL parameters, request headers, request body and
	 * response body entries.
	 */
	public DynamicObject getCfg() {
		return cfg;
	}
}
