// Replacement for the base platform's DataFlowEventStarter: what the platform's event hub and API layer call to start data flows; the project implements it, found through java.util.ServiceLoader.
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface DataFlowEventStarter {
	DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params);

	Map<String, Object> executeDataStream(DynamicObject stream);

	EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);

	Map<String, Object> getDataFlowState(DynamicObject stream);

	IscApiParam getParam(long dataFlowTriggerId);

	/**
	 * Starts the trigger's data flow on pushed records (an entity event, a message); gives the ids of the jobs that run the streams.
	 */
	long[] start(long dataFlowTriggerId, List<Map<String, Object>> rows);
}
