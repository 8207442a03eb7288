// Stand-in for the base platform's ValueConversionRuleConfig (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;

public class ValueConversionRuleConfig {
	public static DynamicObject getById(long id) {
		throw new UnsupportedOperationException();
	}
}
