// Replacement for the base platform's EachTriggerInfo: what an event binding needs to know about one trigger.
package kd.isc.iscb.util.bean;

import kd.isc.iscb.util.connector.EventBindingUtil;

public class EachTriggerInfo {
	private String entity;
	private String events;
	private String requires;
	private long triggerId;
	private EventBindingUtil.TriggerType triggerType;

	public EachTriggerInfo() {
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public void setRequires(String requires) {
		this.requires = requires;
	}

	public void setTriggerId(long triggerId) {
		this.triggerId = triggerId;
	}

	public void setTriggerType(EventBindingUtil.TriggerType triggerType) {
		this.triggerType = triggerType;
	}
}
