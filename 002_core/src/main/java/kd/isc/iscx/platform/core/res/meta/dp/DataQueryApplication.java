/*
 * Flow-node application that hands a data query to the current data stream instead of running it
 * inline. It reads the node's input parameters, queues a StreamTask for the query and connector on
 * the stream's work area, then stops the node's execution through DataFlowNodeExecutionSync.
 * Breakpoint events pass to the query when it supports debugging.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public final class DataQueryApplication implements Application, DebuggerAction {
	private final Connector connector;
	private final AbstractDataQuery query;

	public DataQueryApplication(Connector connector, AbstractDataQuery query) {
		this.connector = connector;
		this.query = query;
	}

	@Override
	public void compile(VariableScope scope) {

	}

	@Override
	public void invoke(Execution e) {
		// An execution with no prior id does nothing, so no task is queued.
		if (e.getPriorId() == null) {
			return;
		}

		Map<String, Object> params = Util.getInputData(e, query);

		DataStream stream = FiberTask.getCurrentTask(e).getStream();
		StreamTask task = new StreamTask(stream, e.getDefine().getId(), query, connector, params);
		stream.getWorkArea().enqueue(task);

		// The node's execution is stopped only after the task is on the work area, leaving the
		// query work to the stream.
		DataFlowNodeExecutionSync.stop(e, true);
	}

	@Override
	public void onAttachBreakpoint() {
		if (query instanceof DebuggerAction) {
			((DebuggerAction) query).onAttachBreakpoint();
		}
	}

	@Override
	public void onDetachBreakpoint() {
		if (query instanceof DebuggerAction) {
			((DebuggerAction) query).onDetachBreakpoint();
		}
	}
}
