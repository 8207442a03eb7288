// Stand-in for the base platform's ScriptCommonUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

public class ScriptCommonUtil {
	public static String getEditor() {
		throw new UnsupportedOperationException();
	}
}
