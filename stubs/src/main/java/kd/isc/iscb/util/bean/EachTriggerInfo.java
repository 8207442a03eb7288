// Stand-in for the base platform's EachTriggerInfo (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.bean;

import kd.isc.iscb.util.connector.EventBindingUtil;

public class EachTriggerInfo {
	public EachTriggerInfo() {
	}

	public void setEntity(String text) {
		throw new UnsupportedOperationException();
	}

	public void setEvents(String text) {
		throw new UnsupportedOperationException();
	}

	public void setRequires(String text) {
		throw new UnsupportedOperationException();
	}

	public void setTriggerId(long id) {
		throw new UnsupportedOperationException();
	}

	public void setTriggerType(EventBindingUtil.TriggerType triggerType) {
		throw new UnsupportedOperationException();
	}
}
