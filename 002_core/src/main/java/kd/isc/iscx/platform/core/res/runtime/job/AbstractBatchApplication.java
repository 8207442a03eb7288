/*
 * Flow-node base class that hands its work to the current fiber task instead of doing it during
 * invoke. invoke only registers a release callback; when the task is released, the callback
 * appends a batch of batchSize to the task stream's work area, passing along the execution.
 * Subclasses implement doBatch, which takes a list of Data records for one stream. compile is a
 * final no-op, so subclasses cannot add compile-time checks.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public abstract class AbstractBatchApplication implements Application {

	public static final class Data {

		private FiberTask task;

		private Map<String, Object> input;

		private Map<String, Object> output;

		private String executionId;

		public Data(FiberTask task,String executionId,Map<String, Object> input, Map<String, Object> output) {
			this.task = task;
			this.executionId = executionId;
			this.input = input;
			// A null output becomes an empty HashMap, so getOutput never returns null, while input
			// is stored as given, even if it is null.
			this.output = output == null ? new HashMap<String, Object>() : output;
		}

		public String getExecutionId() {
			return executionId;
		}

		public Map<String, Object> getInput() {
			return input;
		}

		public Map<String, Object> getOutput() {
			return output;
		}

		public FiberTask getTask() {
			return task;
		}
	}

	private int batchSize;

	private DataHandler res;

	protected AbstractBatchApplication(DataHandler res, int batchSize) {
		// Any size of 1 or less, including 0 and negatives, falls back to 50.
		if (batchSize <= 1) {
			// 默认批大小
			batchSize = 50;
		}
		this.batchSize = batchSize;
		this.res = res;
	}

	@Override
	public final void compile(VariableScope scope) {
	}

	@Override
	public final void invoke(Execution e) {
		final FiberTask task = FiberTask.getCurrentTask(e);

		// The anonymous callback captures both e and batchSize, so the batch is appended with this
		// execution whenever the task is released.
		task.setOnRelease(new DataTask.OnRelease() {
			@Override
			public void doSomething() {
				DataStream stream = task.getStream();
				stream.getWorkArea().appendBatch(e, batchSize);
			}
		});
	}

	public abstract void doBatch(DataStream stream, List<Data> data);

	public DataHandler getDataHandler() {
		return res;
	}
}
