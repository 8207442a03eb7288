// Replacement for the base platform's enabling of MQ subscribers: ConnectorUtil.enable/disable hand an isc_mq_subscriber row here; it is saved with its new state and its server's listeners are reset.
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorHandler;

public class MQSubscriberHandler implements ConnectorHandler {
	@Override
	public String entityType() {
		return "isc_mq_subscriber";
	}

	@Override
	public void enable(DynamicObject subscriber) {
		setEnable(subscriber, true);
	}

	@Override
	public void disable(DynamicObject subscriber) {
		setEnable(subscriber, false);
	}

	private static void setEnable(DynamicObject subscriber, boolean enable) {
		subscriber.set("enable", enable);
		SaveServiceHelper.save(new DynamicObject[] { subscriber });
		DataFlowRouter.clearCache();
		long serverId = subscriber.getLong("group_id");
		if (serverId != 0L) {
			MessageQueueInitiator.resetListeners(serverId);
		}
	}
}
