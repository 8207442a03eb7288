// Stand-in for the base platform's IscWhiteListUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;

public class IscWhiteListUtil {
	public static interface DataFlowInfoGetter {
		default void collect(DynamicObject dynamicObject, StringBuilder stringBuilder, StringBuilder stringBuilder2) {
		}
	}
}
