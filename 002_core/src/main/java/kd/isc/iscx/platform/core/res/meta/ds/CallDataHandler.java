/*
 * A script native function, FN, that passes a connection, a data handler name and a data row to
 * the connection factory's callDataHandler. It returns the result as a map with "id", "type" and
 * "message", which are the keys the consumer applications' response handling reads.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CallDataHandler implements NativeFunction {

	/**
	 * The constructor is private, so FN is the only instance.
	 */
	public static final NativeFunction FN = new CallDataHandler();

	private CallDataHandler() {
	}

	@Override
	public String name() {
		return "CallDataHandler";
	}

	// args: connection, handler, data, optional proxy user, optional judge fields
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String dataHandler = (String) args[1];
		Map<String, Object> data = (Map<String, Object>) args[2];
		// With three arguments both optional values are null, and with four only the proxy user is
		// set. Fewer than three arguments fail on the array access.
		String proxy_user = args.length < 4 ? null : (String) args[3];
		Map<String, List<String>> judgeFields = args.length < 5 ? null : (Map<String, List<String>>)args[4];

		// The factory call takes the judge fields before the proxy user, which is the reverse of
		// the script argument order.
		Response res = cn.getFactory().callDataHandler(cn, dataHandler, data, judgeFields, proxy_user);
		
		return toMap(res);
	}

	private Map<String, Object> toMap(Response res) {
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("id", res.getId());
		// The type is turned into a string so that the case-insensitive SaveDataType name
		// comparisons can match it.
		map.put("type", D.s(res.getType()));
		map.put("message", res.getErrorMessage());
		return map;
	}

}
