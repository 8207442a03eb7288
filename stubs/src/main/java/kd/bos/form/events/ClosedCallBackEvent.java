// Stand-in for the host platform's ClosedCallBackEvent: a child form closed; its action id and the data it returned.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String actionId;
	private final transient Object returnData;

	public ClosedCallBackEvent(Object view, String actionId, Object returnData) {
		super(view);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
