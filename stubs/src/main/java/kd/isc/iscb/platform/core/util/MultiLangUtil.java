// Stand-in for the base platform's MultiLangUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.LocaleString;

public class MultiLangUtil {
	public static String getMultiLangValue(LocaleString localeString) {
		throw new UnsupportedOperationException();
	}
}
