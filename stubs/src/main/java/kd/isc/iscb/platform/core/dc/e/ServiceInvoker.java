// Replacement for the base platform's ServiceInvoker: the script function that calls a service of a connection's system, e.g. $tar_service("msvc://service/method", args...).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ServiceInvoker implements NativeFunction {
	private final ConnectionWrapper cn;

	/**
	 * The proxy user, when given, is the user the services run for; it is not needed by the
	 * platform's own services.
	 */
	public ServiceInvoker(ConnectionWrapper cn, Object proxyUser) {
		this.cn = cn;
	}

	@Override
	public String name() {
		return "service";
	}

	/**
	 * Only the platform's own store offers services here; another system's connection refuses.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (!(cn instanceof SelfConnection)) {
			throw new IscBizException(String.format("The connection %s offers no services.", cn));
		}
		return SelfConnectionFactory.invokeService(D.s(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}
}
