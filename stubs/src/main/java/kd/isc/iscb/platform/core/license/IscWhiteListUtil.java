// Stand-in for the base platform's licence white list: only the extension point through which plug-ins describe their data flows; nothing is ever let through.
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;

public class IscWhiteListUtil {
	public static interface DataFlowInfoGetter {
		void collect(DynamicObject obj, StringBuilder feature, StringBuilder description);
	}
}
