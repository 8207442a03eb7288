// Replacement for the base platform's MarkedReader: tells a record that an earlier node marked to be left out.
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class MarkedReader {
	/**
	 * True when the record carries a true "#_IGNORE_TAG".
	 */
	public static boolean isIgnored(Map<String, Object> record) {
		return record != null && D.x(record.get("#_IGNORE_TAG"));
	}
}
