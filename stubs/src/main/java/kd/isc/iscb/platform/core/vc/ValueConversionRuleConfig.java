// Replacement for the base platform's ValueConversionRuleConfig: a value-conversion rule of the base platform (isc_value_conver_rule).
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ValueConversionRuleConfig {
	/**
	 * Read from the data layer on each call; a missing id fails.
	 */
	public static DynamicObject getById(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule");
	}
}
