// Replacement for the base platform's SQLRule: converts a value with SQL run on the target connection (the source one when there is no target).
package kd.isc.iscb.platform.core.vc;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SQLRule {
	/**
	 * The statements run in order, each "?" bound to the value; a SELECT gives the column labelled
	 * "result" of its first row (null when no row matches), and the last SELECT's result is the
	 * converted value.
	 */
	public static Object cast(Object value, String ruleNumber, String[] sqls, ConnectionWrapper src, ConnectionWrapper tar) {
		ConnectionWrapper cn = tar != null ? tar : src;
		if (cn == null) {
			throw new IscBizException(String.format("The SQL rule %s has no connection to run on.", ruleNumber));
		}
		Object result = null;
		for (String sql : sqls) {
			String statement = sql.trim();
			if (statement.isEmpty()) {
				continue;
			}
			List<Object> params = Collections.nCopies(statement.length() - statement.replace("?", "").length(), value);
			String head = statement.toUpperCase(Locale.ROOT);
			if (head.startsWith("SELECT") || head.startsWith("WITH")) {
				ObjectReader<DataRow> reader = cn.executeQuery(statement, params, null);
				try {
					DataRow row = reader.read();
					result = row == null ? null : row.get("result");
				} finally {
					reader.close();
				}
			} else {
				cn.executeBatch(statement, Collections.singletonList(params), null);
			}
		}
		return result;
	}
}
