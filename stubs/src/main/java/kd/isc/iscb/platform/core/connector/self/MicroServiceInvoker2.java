// Replacement for the base platform's MicroServiceInvoker2: the script function invokeMicroService2(service, method, [args]).
package kd.isc.iscb.platform.core.connector.self;

import java.util.Collection;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MicroServiceInvoker2 implements NativeFunction {
	public MicroServiceInvoker2() {
	}

	@Override
	public String name() {
		return "invokeMicroService2";
	}

	/**
	 * The service is the class name of its interface; the arguments come as one list.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object[] params = args.length < 3 || args[2] == null ? new Object[0] : ((Collection<?>) args[2]).toArray();
		return SelfConnectionFactory.invokeService("msvc://" + D.s(args[0]) + "/" + D.s(args[1]), params);
	}
}
