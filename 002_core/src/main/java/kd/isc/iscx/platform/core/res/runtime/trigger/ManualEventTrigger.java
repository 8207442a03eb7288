/*
 * Starts a data flow on demand by reading the event's query through the connector; nothing needs
 * registering, so enable and disable do nothing.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public final class ManualEventTrigger implements DataStreamTrigger {

	private Connector c;
	private ManualEvent e;
	/**
	 * 数据流开始节点Id
	 */
	private String startNodeId;

	public ManualEventTrigger(Connector c, ManualEvent e, String startNodeId) {
		this.c = c;
		this.e = e;
		this.startNodeId = startNodeId;
	}

	@Override
	public ManualEvent getEventModel() {
		return this.e;
	}

	@Override
	public void enable() {
		// 无需做注册
	}

	@Override
	public void disable() {
		// 无需做取消
	}

	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		// Unlike the event triggers, no count is added here; StreamTask raises the stream total
		// itself, from the reader's count or row by row.
		return new StreamTask(stream, startNodeId, this.e.getQuery(), c, params);
	}
}
