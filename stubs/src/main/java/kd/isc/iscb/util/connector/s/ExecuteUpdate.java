// Replacement for the base platform's ExecuteUpdate: the script function execute_update(connection, sql, params[, types]).
package kd.isc.iscb.util.connector.s;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ExecuteUpdate implements NativeFunction {
	private final boolean batch;

	/**
	 * In batch form the params are a list of parameter lists, one statement run each.
	 */
	public ExecuteUpdate(boolean batch) {
		this.batch = batch;
	}

	@Override
	public String name() {
		return "execute_update";
	}

	/**
	 * Runs the statement on the connection (args[0]) with the parameters (args[2]) and their
	 * java.sql.Types codes (args[3], optional).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String sql = (String) args[1];
		List<Object> params = args.length > 2 && args[2] != null ? (List<Object>) args[2] : Collections.emptyList();
		List<Integer> types = args.length > 3 ? (List<Integer>) args[3] : null;
		List<List<Object>> rows = batch ? (List<List<Object>>) (Object) params : Collections.singletonList(params);
		cn.executeBatch(sql, rows, types);
		return rows.size();
	}
}
