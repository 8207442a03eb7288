/*
 * Runs a single-record filter as a flow node. It evaluates the filter's condition script against
 * the record's input data. A false result stops the current fiber, and true lets it continue. Any
 * other result, or any failure while evaluating, raises a DataFlowException that names the node.
 * When the filter needs a connection, one is taken from the connector for that single evaluation
 * and closed afterwards. Elapsed time is added to the data stream whether filtering succeeds or
 * throws, and the breakpoint hooks pass the condition's program to the inline script debugger.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public final class DataFilterApplication implements Application, DebuggerAction {
	private final Connector connector;
	private final DataFilter filter;

	public DataFilterApplication(Connector connector, DataFilter filter) {
		this.connector = connector;
		this.filter = filter;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution execution) {
		long startTime = System.currentTimeMillis();
		try {
			doFilter(execution);
		} finally {
			DataStream.addElapsedTime(execution, startTime);
		}
	}

	private void doFilter(Execution execution) {
		Object result = eval(execution);
		// Comparing with Boolean.FALSE and Boolean.TRUE through equals handles a null result
		// without error. A null or a non-Boolean value such as the string "false" falls into the
		// rejecting branch.
		if (Boolean.FALSE.equals(result)) {
			FiberTask.stopCurrentFiber(execution);
		} else if (!Boolean.TRUE.equals(result)) {
			ProcessElement node = execution.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(),
					String.format(ResManager.loadKDString("数据过滤脚本必须返回true/false，当前返回值是：%s", "DataFilterApplication_1",
							"isc-iscx-platform-core", new Object[0]), result));
		}
	}

	private Object eval(Execution execution) {
		Map<String, Object> data = Util.getInputData(execution, this.filter);
		try {
			if (this.filter.isConnectionRequired()) {
				ConnectionWrapper cn = this.connector.getConnection();
				try {
					Map<String, Object> ctx = new HashMap<>();
					ctx.put("$connection", cn);
					ctx.put("$data", data);
					return this.filter.getCondition().eval(ctx);
				} finally {
					// Closing in finally releases the connection even when the script throws. The
					// null check avoids calling close when the connector returned no connection.
					if (cn != null) {
						cn.close();
					}
				}
			}
			// Without a required connection, the script context holds only $data, and $connection
			// is absent.
			Map<String, Object> ctx = new HashMap<>();
			ctx.put("$data", data);
			return this.filter.getCondition().eval(ctx);
		} catch (Throwable err) {
			ProcessElement node = execution.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(), this.filter.getInput(), data, err);
		}
	}

	@Override
	public void onAttachBreakpoint() {
		InlineScriptDebuggerAction.onAttachBreakpoint(this.filter.getCondition().getProgram());
	}

	@Override
	public void onDetachBreakpoint() {
		InlineScriptDebuggerAction.onDetachBreakpoint(this.filter.getCondition().getProgram());
	}

}
