// Replacement for the base platform's QueryDataSet: the script function query_data_set(connection, sql[, params[, types]]), a reader of the rows.
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryDataSet implements NativeFunction {
	public QueryDataSet() {
	}

	@Override
	public String name() {
		return "query_data_set";
	}

	/**
	 * The rows are read as the reader is asked; the parameters bind the "?" marks in order, with
	 * their java.sql.Types codes when given.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		List<Object> params = args.length > 2 && args[2] != null ? (List<Object>) args[2] : Collections.emptyList();
		List<Integer> types = args.length > 3 ? (List<Integer>) args[3] : null;
		return cn.executeQuery(D.s(args[1]), params, types);
	}
}
