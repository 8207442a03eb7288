// Stand-in for the base platform's DataFlowEventStarter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface DataFlowEventStarter {
	default DynamicObject createDataStream(long id, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	default Map<String,Object> executeDataStream(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	default EachTriggerInfo findEventTriggerInfo(long id, long id2) {
		throw new UnsupportedOperationException();
	}

	default Map<String,Object> getDataFlowState(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	default IscApiParam getParam(long id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts the trigger's data flow on pushed records (event hub, message queues); returns the
	 * job ids.
	 */
	long[] start(long dataFlowTriggerId, List<Map<String,Object>> list);
}
