// Replacement for the base platform's ScriptDebuggerFormPlugin: whether the current user may start the script debugger.
package kd.isc.iscb.formplugin.tools;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

public class ScriptDebuggerFormPlugin {
	/** A signed-in user may debug; with no request context the debugger is refused with a tip. */
	public static boolean enableDebug(AbstractListPlugin plugin) {
		if (RequestContext.get() == null) {
			plugin.getView().showTipNotification("当前没有登录用户，不能调试。");
			return false;
		}
		return true;
	}
}
