/*
 * Groups the fiber tasks queued for one node and runs that node's batch application over all of
 * them in a single call. Fibers are added with appendFiberTask while the task is Blocked. doJob
 * then reads each fiber's input variable from its root execution, passes the Data records to the
 * application, writes the outputs back into each fiber and hands the batch to resumeBatch. Only
 * fiber ids and execution ids go to JSON, so after a restore the fibers are fetched from the
 * stream when the batch runs.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class BatchTask extends DataTask {
	private int batchSize;
	private String nodeId, nodeTitle;
	/**
	 * Keyed by fiber task id. The pair holds the task, or null after a restore, and the execution
	 * id that is passed on in each Data record.
	 */
	private Map<Long, Pair<FiberTask, String>> fibers = new HashMap<Long, Pair<FiberTask, String>>();

	private AbstractBatchApplication app;
	private AbstractDataModel input, output;

	public BatchTask(DataStream stream, int batchSize, String nodeId) {
		super(stream);
		// Clamps the request to between 1 and the data flow's maximum: 500 with a maximum of 200
		// gives 200, and 0 gives 1. The lower bound of 1 wins even when the maximum is below it.
		this.batchSize = Math.max(1, Math.min(batchSize, stream.getDataFlow().getMaxBatchSize()));
		this.nodeId = nodeId;

		this.nodeTitle = stream.getFiberFlow().getNode(nodeId).getTitle();

		Node node = stream.getFiberFlow().getNode(nodeId);
		this.app = (AbstractBatchApplication) node.getApplication();
		this.input = app.getDataHandler().getInput();
		this.output = app.getDataHandler().getOutput();
		// Starts Blocked because appendFiberTask accepts fibers only in that state.
		setState(State.Blocked);
	}

	BatchTask(DataStream stream, Map<String, Object> json) {
		super(stream, json);

		this.batchSize = D.i(json.get("batch_size"));
		this.nodeId = D.s(json.get("node_id"));

		// Each stored value is either a map whose "value" entry holds the execution id, or the id
		// as a plain string. Both forms are read, and the task slot stays null.
		Map<?, ?> map = (Map<?, ?>) json.get("fibers");
		this.fibers = new HashMap<Long, Pair<FiberTask, String>>(map.size());
		for (Entry<?, ?> e : map.entrySet()) {
			Object p = e.getValue();
			if (p instanceof Map<?, ?>) {
				this.fibers.put(D.l(e.getKey()), new Pair<FiberTask, String>(null, (String) ((Map<?, ?>) p).get("value")));
			} else {
				this.fibers.put(D.l(e.getKey()), new Pair<FiberTask, String>(null, (String) p));
			}
		}
		this.app = (AbstractBatchApplication) stream.getFiberFlow().getNode(this.nodeId).getApplication();
		this.input = this.app.getDataHandler().getInput();
		this.output = this.app.getDataHandler().getOutput();
		// The state read from JSON changes only when compareAndSetState finds the state it
		// expects; any other restored state is kept.
		compareAndSetState(State.Ready, State.Blocked);
	}

	@Override
	protected void innerToJson(Map<String, Object> json) {
		json.put("batch_size", this.batchSize);
		json.put("node_id", this.nodeId);
		// Only execution ids are written, not the FiberTask objects, which is why a restore leaves
		// the task slots null.
		Map<Long, String> executions = new HashMap<Long, String>(this.fibers.size());
		for (Entry<Long, Pair<FiberTask, String>> e : this.fibers.entrySet()) {
			executions.put(e.getKey(), e.getValue().getValue());
		}
		json.put("fibers", executions);
	}

	@Override
	public boolean isResumeable() {
		return true;
	}

	/**
	 * Synchronized so that each append sees one state and one map. A repeated fiber id, or any
	 * state other than Blocked, throws IscBizException and leaves the map unchanged.
	 */
	public synchronized void appendFiberTask(FiberTask t, String executionId) {
		State state = getState();
		if (State.Blocked == state) {
			if (this.fibers.putIfAbsent(t.getId(), new Pair<FiberTask, String>(t, executionId)) != null) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("重复添加子任务（%s）", "BatchTask_5", "isc-iscx-platform-core", new Object[0]), t.getId()));
			}
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("当前任务状态（%s）禁止添加子任务。", "BatchTask_6", "isc-iscx-platform-core", new Object[0]), state));
		}
	}

	@Override
	public String innerGetContextDigest() {
		String varName = this.input.getVariableName();
		StringBuilder sb = new StringBuilder(1024);
		sb.append(this.app.getDataHandler().getName()).append(" : ");
		// Looks each fiber up through the stream rather than the stored pair, giving text like
		// "name : d1; d2; ".
		for (Long id : this.fibers.keySet()) {
			FiberTask f = getStream().getFiberTask(id);
			String s = this.input.digest((Map<String, Object>) f.getFlowRuntime().get(varName));
			sb.append(s).append("; ");
		}
		return sb.toString();
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getFiberCount() {
		return fibers.size();
	}

	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Outputs are written only after the application succeeds, and fibers reach resumeBatch only
	 * after that. If doBatch throws, no output is written and Success is never set.
	 */
	@Override
	protected void doJob() {
		String inputVar = this.input.getVariableName();
		String outputVar = this.output.getVariableName();

		List<Data> batch = prepareBatch(inputVar, outputVar);

		doBatch(batch);

		setOutputData(batch, inputVar, outputVar);

		resumeBatch(batch);

		setState(State.Success);
	}

	private void doBatch(List<Data> batch) {
		long startTime = System.currentTimeMillis();
		try {
			this.app.doBatch(getStream(), batch);
		} catch (Throwable e) {
			throw wrapError(e, batch);
		} finally {
			// Runs in finally, so a failing batch still adds its time to the node.
			getStream().addElapsedTime(nodeId, startTime);
		}
	}

	private DataFlowException wrapError(Throwable e, List<Data> batch) {
		// An existing DataFlowException passes through unchanged so it is not wrapped twice.
		// Anything else is wrapped with the node id, title, input model and the input map of every
		// record.
		if (e instanceof DataFlowException) {
			return (DataFlowException) e;
		} else {
			String nodeTitle = getStream().getFiberFlow().getNode(this.nodeId).getTitle();
			List<Map<String, Object>> data = getInputData(batch);
			return new DataFlowException(this.nodeId, nodeTitle, this.input, data, e);
		}
	}

	private static List<Map<String, Object>> getInputData(List<Data> batch) {
		List<Map<String, Object>> input = new ArrayList<Map<String, Object>>(batch.size());
		for (Data data : batch) {
			input.add(data.getInput());
		}
		return input;
	}

	private void setOutputData(List<Data> batch, String inputVar, String outputVar) {
		// With equal names, getOutput returned the same map that getInput did, so there is nothing
		// to write back.
		if (!inputVar.equals(outputVar)) {
			for (Data d : batch) {
				d.getTask().getFlowRuntime().getRootExecution().set(outputVar, d.getOutput());
			}
		}
	}

	private List<Data> prepareBatch(String inputVar, String outputVar) {
		// Records follow HashMap iteration order, not the order in which fibers were appended.
		List<Data> list = new ArrayList<Data>(this.fibers.size());
		for (Entry<Long, Pair<FiberTask, String>> t : this.fibers.entrySet()) {
			Pair<FiberTask, String> p = t.getValue();
			FiberTask f = p.getKey();
			if (f == null) {
				f = getStream().getFiberTask(t.getKey());
			}
			Execution root = f.getFlowRuntime().getRootExecution();
			Map<String, Object> in = getInput(root, inputVar);
			Map<String, Object> out = getOutput(root, outputVar);
			list.add(new Data(f, p.getValue(), in, out));
		}
		return list;
	}

	private Map<String, Object> getOutput(Execution root, String outputVar) {
		@SuppressWarnings("unchecked")
		Map<String, Object> out = (Map<String, Object>) root.get(outputVar);
		// A fiber with no output yet gets a fresh value made by narrowing an empty map to the
		// output model's data type.
		if (out == null) {
			out = this.output.getDataType().narrow(Collections.<String, Object>emptyMap());
		}
		return out;
	}

	private Map<String, Object> getInput(Execution root, String inputVar) {
		@SuppressWarnings("unchecked")
		Map<String, Object> in = (Map<String, Object>) root.get(inputVar);
		// A missing input fails as not ready and an empty map fails as empty input. Either error
		// stops the whole batch before the application runs.
		if (in == null) {
			throw new DataFlowException(this.nodeId, this.nodeTitle,
					String.format(ResManager.loadKDString("输入数据未就绪，数据模型是：%s", "BatchTask_7", "isc-iscx-platform-core", new Object[0]), this.input.getName()));
		}
		if (in.isEmpty()) {
			throw new DataFlowException(this.nodeId, this.nodeTitle,
					String.format(ResManager.loadKDString("输入数据为空，数据模型是：%s", "BatchTask_8", "isc-iscx-platform-core", new Object[0]), this.input.getName()));
		}
		return in;
	}

	@Override
	public void close() {
	}
}
