// Stand-in for the base platform's SystemContext (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.misc;

public class SystemContext {
	public static boolean isProcEnv() {
		throw new UnsupportedOperationException();
	}
}
