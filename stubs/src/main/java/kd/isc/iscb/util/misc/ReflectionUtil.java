// Replacement for the base platform's ReflectionUtil: creates objects from class names.
package kd.isc.iscb.util.misc;

import java.lang.reflect.InvocationTargetException;

import kd.isc.iscb.util.except.IscBizException;

public class ReflectionUtil {
	/**
	 * Loads the class through the thread's context class loader and calls its no-argument
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> c = Class.forName(className, true, loader != null ? loader : ReflectionUtil.class.getClassLoader());
			return (T) c.getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new IscBizException("Failed to create an instance of " + className + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IscBizException("Failed to create an instance of " + className + ": " + e, e);
		}
	}
}
