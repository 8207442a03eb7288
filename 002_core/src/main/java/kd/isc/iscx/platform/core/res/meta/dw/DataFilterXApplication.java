/*
 * Evaluates a filter condition once per batch of rows instead of once per row. doBatch collects
 * each row's input map and opens a connection from the connector. It then runs the condition with
 * $connection and $batch in its context and expects a list back, aligned by index with the batch.
 * Rows for which D.x returns false get #_IGNORE_TAG set to TRUE in their input map, so rejected
 * rows are marked rather than removed.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class DataFilterXApplication extends AbstractBatchApplication implements DebuggerAction {
	private DataFilterX filter;
	private Connector connector;

	public DataFilterXApplication(DataFilterX res, int batchSize, Connector connector) {
		super(res, batchSize);
		this.filter = res;
		this.connector = connector;
	}

	@Override
	public void doBatch(DataStream stream, List<Data> values) {
		List<Map<String, Object>> batch = getBatch(values);
		List<?> result = doFilter(batch);
		handleResult(batch, result);
	}

	private void handleResult(List<Map<String, Object>> batch, List<?> result) {
		// The loop runs over the batch size, so the script's list must have at least as many
		// entries as there are rows. Entry i decides row i. With three rows and a two-entry list,
		// get(2) throws IndexOutOfBoundsException.
		for (int i = 0; i < batch.size(); i++) {
			if (!D.x(result.get(i))) {
				batch.get(i).put("#_IGNORE_TAG", Boolean.TRUE);
			}
		}
	}

	private List<?> doFilter(List<Map<String, Object>> batch) {
		// Try-with-resources closes the connection whether the script returns or throws.
		try (ConnectionWrapper cn = this.connector.getConnection()) {
			Map<String, Object> ctx = new HashMap<>();
			ctx.put("$connection", cn);
			ctx.put("$batch", batch);
			return (List<?>) this.filter.getCondition().eval(ctx);
		}
	}

	private List<Map<String, Object>> getBatch(List<Data> values) {
		List<Map<String, Object>> batch = new ArrayList<>(values.size());
		for (Data row : values) {
			batch.add(row.getInput());
		}
		return batch;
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
