// Replacement for the base platform's InvokeHandlerClass: the script function InvokeHandlerClass(className, method, args...), which calls a method of a new instance of a handler class.
package kd.isc.iscb.platform.core.sf.func;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeHandlerClass implements NativeFunction {
	public InvokeHandlerClass() {
	}

	@Override
	public String name() {
		return "InvokeHandlerClass";
	}

	/**
	 * The class is made by its no-argument constructor; the method is its first public one of
	 * that name taking as many arguments.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object handler = ReflectionUtil.newInstance(D.s(args[0]));
		String method = D.s(args[1]);
		Object[] params = Arrays.copyOfRange(args, 2, args.length);
		for (Method m : handler.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == params.length) {
				try {
					return m.invoke(handler, params);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IscBizException(cause.getMessage(), cause);
				} catch (IllegalAccessException e) {
					throw new IscBizException("Failed to call " + method + " of " + args[0] + ": " + e, e);
				}
			}
		}
		throw new IscBizException(String.format("The class %s has no public method %s taking %d arguments.", args[0], method, params.length));
	}
}
