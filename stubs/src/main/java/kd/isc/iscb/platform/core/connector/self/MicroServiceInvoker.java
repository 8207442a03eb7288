// Replacement for the base platform's MicroServiceInvoker: the script function invokeMicroService("msvc://service/method", args...).
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MicroServiceInvoker implements NativeFunction {
	public MicroServiceInvoker() {
	}

	@Override
	public String name() {
		return "invokeMicroService";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return SelfConnectionFactory.invokeService(D.s(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}
}
