// Stand-in for the base platform's ScriptDebuggerFormPlugin (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.tools;

import kd.bos.list.plugin.AbstractListPlugin;

public class ScriptDebuggerFormPlugin {
	public static boolean enableDebug(AbstractListPlugin abstractListPlugin) {
		throw new UnsupportedOperationException();
	}
}
