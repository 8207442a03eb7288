// Replacement for the base platform's TimeStamp: "#{now-2d}", the time that long before now; units d/天, h/小时, m/分钟 and s/秒.
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.isc.iscb.util.except.IscBizException;

public class TimeStamp {
	private static final Pattern FORM = Pattern.compile("#\\{now-\\s*(\\d+)\\s*(\\S+?)\\s*}");

	private static final Map<String, Long> UNITS = new LinkedHashMap<String, Long>();

	static {
		UNITS.put("d", 86400000L);
		UNITS.put("天", 86400000L);
		UNITS.put("h", 3600000L);
		UNITS.put("小时", 3600000L);
		UNITS.put("m", 60000L);
		UNITS.put("分钟", 60000L);
		UNITS.put("s", 1000L);
		UNITS.put("秒", 1000L);
	}

	public static Object parseTimeStamp(String expr) {
		Matcher m = FORM.matcher(expr);
		Long unit = m.matches() ? UNITS.get(m.group(2)) : null;
		if (unit == null) {
			throw new IscBizException("A past time is written #{now-<number><d|h|m|s>}: " + expr);
		}
		return new Timestamp(System.currentTimeMillis() - Long.parseLong(m.group(1)) * unit);
	}
}
