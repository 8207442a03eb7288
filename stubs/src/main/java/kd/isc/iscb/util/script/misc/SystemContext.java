// Replacement for the base platform's system settings: a production environment only where the system property iscx.proc.env is true.
package kd.isc.iscb.util.script.misc;

public class SystemContext {
	public static boolean isProcEnv() {
		return Boolean.getBoolean("iscx.proc.env");
	}
}
