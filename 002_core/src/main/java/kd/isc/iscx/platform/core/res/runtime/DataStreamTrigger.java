/*
 * Contract for an event-model-based stream source that can be switched on and off and creates a
 * stream's first task from a map.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public interface DataStreamTrigger {
	AbstractEventModel getEventModel();

	void enable();

	void disable();

	DataTask createFirstTask(DataStream dataStream, Map<String, Object> map);
}
