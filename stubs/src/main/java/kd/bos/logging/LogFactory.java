// Stand-in for the host platform's LogFactory (signatures only until its issue gives it behaviour).
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> classValue) {
		throw new UnsupportedOperationException();
	}
}
