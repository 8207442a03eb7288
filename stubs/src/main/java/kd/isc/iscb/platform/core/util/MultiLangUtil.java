// Replacement for the base platform's MultiLangUtil: a text in the current locale.
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.LocaleString;

public class MultiLangUtil {
	public static String getMultiLangValue(LocaleString text) {
		return text == null ? null : text.getLocaleValue();
	}
}
