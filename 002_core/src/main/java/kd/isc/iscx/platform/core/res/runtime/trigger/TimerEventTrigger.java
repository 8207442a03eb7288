/*
 * Lets a data flow be started on a cron schedule from a timer event. The constructor looks up the
 * data-flow trigger by id and keeps its name and job-mutex value. enable hands these to TimerUtil,
 * together with the event's schedule and the current user's id, so the scheduled job is submitted
 * again; disable removes it by the same id. When the schedule fires, createFirstTask starts the
 * stream at the configured start node, using the timer event's query and the connector.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public class TimerEventTrigger implements DataStreamTrigger {

	private Connector connector;

	private TimerEvent timerEvent;

	private long dataFlowTriggerId;
	
	private String dataFlowTriggerTitle;//触发器名称

	private String startNodeId;
	
	private long jobMutex;

	public TimerEventTrigger(Connector connector, TimerEvent timerEvent, long dataFlowTriggerId,
			String startNodeId) {
		this.connector = connector;
		this.timerEvent = timerEvent;
		this.dataFlowTriggerId = dataFlowTriggerId;
		
		// DataFlowTrigger.get must find a trigger for this id. Its name and mutex are copied here
		// once, so later edits to the trigger only take effect in a new instance.
		DataFlowTrigger flowTrigger = DataFlowTrigger.get(dataFlowTriggerId);
		this.dataFlowTriggerTitle = flowTrigger.getName();
		this.jobMutex = flowTrigger.getJobMutex();
		this.startNodeId = startNodeId;
	}

	@Override
	public AbstractEventModel getEventModel() {
		return timerEvent;
	}

	@Override
	public void enable() {
		// RequestContext must be set on this thread, because the current user becomes the creator
		// of the submitted job.
		TimerUtil.enable(timerEvent.getSchedule(), dataFlowTriggerId,this.dataFlowTriggerTitle,
				RequestContext.get().getCurrUserId(),this.jobMutex);
	}

	@Override
	public void disable() {
		TimerUtil.disable(dataFlowTriggerId);
	}

	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		return new StreamTask(stream, startNodeId, timerEvent.getQuery(), connector, params);
	}

}
