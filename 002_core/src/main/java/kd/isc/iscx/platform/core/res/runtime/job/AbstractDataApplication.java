/*
 * Base class for flow nodes that turn one input record into one output record. invoke reads the
 * input map through Util.getInputData, passes it to the abstract invoke(e, src), and stores the
 * returned map in the execution under the handler's output variable name. Elapsed time is added to
 * the stream in a finally block, so it is counted on failure too.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractDataApplication implements Application {

	private DataHandler res;

	protected AbstractDataApplication(DataHandler res) {
		this.res = res;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	public DataHandler getDataHandler() {
		return res;
	}

	@Override
	public final void invoke(Execution e) {
		long start = System.currentTimeMillis();
		try {
			innerInvoke(e);
		} finally {
			DataStream.addElapsedTime(e, start);
		}
	}

	private void innerInvoke(Execution e) {
		Map<String, Object> data = Util.getInputData(e, res);
		try {
			Map<String, Object> r = this.invoke(e, data);
			// When the handler's input and output resources are equal, the returned map is not
			// stored, and only a distinct output gets written to its variable.
			if (!res.getInput().equals(res.getOutput())) {
				e.set(res.getOutput().getVariableName(), r);
			}
		} catch (Throwable err) {
			ProcessElement n = e.getDefine();
			throw new DataFlowException(n.getId(), n.getTitle(),
					res.getInput(), data, err);
		}
	}

	protected abstract Map<String, Object> invoke(Execution e,
			Map<String, Object> src);
}
