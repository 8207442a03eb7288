// Stand-in for the host platform's CloseCallBack: whom a child form reports to when it closes, and under which action id.
package kd.bos.form;

public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	/** The plug-in (or another receiver of the closed event) and the action id. */
	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
