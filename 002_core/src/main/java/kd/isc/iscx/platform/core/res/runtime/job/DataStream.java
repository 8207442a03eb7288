/*
 * Holds the runtime state of one run of a data flow, built from a stored stream record by its
 * DataStreamJob. With no saved context, it starts counters at zero and seeds its WorkArea with
 * first tasks that the flow's trigger builds from the params. With a saved JSON context, it
 * restores the counters, the per-node counters and every task that is not closed. Tasks and the
 * owning job then read counters, node counters, connectors and the cache through it.
 * getContextDigest, getState and getContext expose the same counts as progress text, a state map
 * and a read-only script context.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask.State;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

public class DataStream {
	private long id;
	private String number;
	private DataFlowDefine dataFlow;
	private WorkArea workArea;
	private DataFiberCounter counter;
	private DataStreamJob mainJob;
	/**
	 * Volatile because tasks on several threads may record an error while progress and messages
	 * read it; setLastError never clears it once set.
	 */
	private transient volatile Throwable last_error;
	private int execute_count;
	private Object params;
	private transient LocalCache<Object, Object> vc_cache = new LocalCache<Object, Object>(8192);
	private volatile Boolean resLicense;

	/**
	 * Order matters: workArea and dataFlow must exist and params must be parsed before
	 * initWorkArea, because a fresh start enqueues trigger-built tasks into the work area.
	 */
	DataStream(DynamicObject info, DataStreamJob mainJob) {
		id = info.getLong("id");
		number = info.getString("number");
		dataFlow = DataFlowDefine.get(info.getLong("data_flow_def"));
		this.mainJob = mainJob;
		workArea = new WorkArea(this);
		params = Json.toObject(D.s(info.getString("params_tag")));
		execute_count = D.i(info.get("execute_count"));
		initWorkArea(info);
	}

	/**
	 * Two lines, split by CRLF: totals plus fiber task counts by state, then the total of all
	 * other tasks plus their counts by state. appendCount drops zero values. For example, total
	 * 10, completed 7 and 3 ready fiber tasks give "总行数:10, 完成:7, 就绪:3" on the first line. Relies
	 * on taskCount returning maps that hold an entry for each state listed here.
	 */
	public String getContextDigest() {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("总行数:", "DataStream_4", "isc-iscx-platform-core", new Object[0])).append(counter.getTotalCount());
		appendCount(sb, ResManager.loadKDString("完成", "DataStream_0", "isc-iscx-platform-core", new Object[0]), counter.getCompletedCount());
		appendCount(sb, ResManager.loadKDString("撤销", "DataStream_2", "isc-iscx-platform-core", new Object[0]), counter.getTerminatedCount());
		appendCount(sb, ResManager.loadKDString("忽略", "DataStream_3", "isc-iscx-platform-core", new Object[0]), counter.getOmmittedCount());

		Pair<Map<State, AtomicInteger>, Map<State, AtomicInteger>> counts = workArea.taskCount();
		Map<State, AtomicInteger> fiberTaskCounts = counts.getKey();
		appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]), fiberTaskCounts.get(State.Failed).get());
		appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]), fiberTaskCounts.get(State.Ready).get());
		appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]), fiberTaskCounts.get(State.Blocked).get());
		appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]), fiberTaskCounts.get(State.Waiting).get());
		appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]), fiberTaskCounts.get(State.Running).get());
		sb.append("\r\n");

		Map<State, AtomicInteger> otherTaskCounts = counts.getValue();
		int total = 0;
		// Sums every state in the map, so the total can exceed the five states printed after it.
		for (AtomicInteger i : otherTaskCounts.values()) {
			total += i.get();
		}

		appendCount(sb,  ResManager.loadKDString("其他任务", "DataStream_11", "isc-iscx-platform-core", new Object[0]) , total);
		appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]), otherTaskCounts.get(State.Failed).get());
		appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]), otherTaskCounts.get(State.Ready).get());
		appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]), otherTaskCounts.get(State.Blocked).get());
		appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]), otherTaskCounts.get(State.Waiting).get());
		appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]), otherTaskCounts.get(State.Running).get());
		return sb.toString();
	}

	public DataStreamJob getMainJob() {
		return mainJob;
	}

	public DataFiberCounter getCounter() {
		return counter;
	}

	/**
	 * Adds ", " before an entry unless the builder ends in a newline, so the second line starts
	 * without a separator. The builder must be non-empty, which the total label at the start of
	 * getContextDigest ensures.
	 */
	private void appendCount(StringBuilder sb, String state, int count) {
		if (count > 0) {
			if (sb.charAt(sb.length() - 1) != '\n') {
				sb.append(", ");
			}
			sb.append(state).append(':').append(count);
		}
	}

	/**
	 * A null context_tag marks a first run; otherwise the run resumes from the saved JSON. The
	 * debugger is prepared only on a first run, after the first tasks are queued.
	 */
	private void initWorkArea(DynamicObject info) {
		String context = D.s(info.getString("context_tag"));
		if (context == null) {
			counter = new DataFiberCounter(0, 0, 0, 0);
			initWorkAreaWithParams(params);
			FiberUtil.prepareDebugger(this);
		} else {
			Map<String, Object> json = (Map<String, Object>) Json.toObject(context);
			counter = new DataFiberCounter(D.i(json.get("total")), D.i(json.get("success")), D.i(json.get("terminated")), D.i(json.get("ommitted")));
			restoreWorkArea(json);
		}
	}

	/**
	 * Restores the task sequence, then one NodeCounter per saved node, then the tasks. Closed
	 * tasks are dropped rather than queued again.
	 */
	private void restoreWorkArea(Map<String, Object> json) {
		long task_sequence = D.l(json.get("task_sequence"));
		workArea.setTaskSequence(task_sequence);
		for (Map<String, Object> item : (List<Map<String, Object>>) json.get("counter")) {
			String nodeId = (String) item.get("id");
			long elapsed = D.l(item.get("elapsed"));
			int completed = D.i(item.get("completed"));
			int ommited = D.i(item.get("ommited"));
			NodeCounter c = new NodeCounter(completed, ommited, elapsed);
			workArea.addNodeCounter(nodeId, c);
		}

		for (Map<String, Object> item : (List<Map<String, Object>>) json.get("task")) {
			DataTask t = DataTaskUtil.fromJson(this, item);
			State state = t.getState();
			if (state.isClosed())
				continue;
			// compareAndSetState takes the new state first: a restored task that had Failed is
			// made Ready to run again, and so is one that was Blocked; tasks in any other state
			// keep that state.
			if (!t.compareAndSetState(State.Ready, State.Failed)) {
				t.compareAndSetState(State.Ready, State.Blocked);
			}
			workArea.enqueue(t);
		}
	}

	/**
	 * A Map of params yields one first task, and a List yields one per element; a list of three
	 * maps queues three tasks. Anything else, null included, throws IllegalArgumentException out
	 * of the constructor.
	 */
	private void initWorkAreaWithParams(Object params) {
		if (params instanceof Map<?, ?>) {
			DataTask job = dataFlow.getTrigger().createFirstTask(this, (Map<String, Object>) params);
			workArea.enqueue(job);
		} else if (params instanceof List<?>) {
			for (Map<String, Object> item : (List<Map<String, Object>>) params) {
				DataTask job = dataFlow.getTrigger().createFirstTask(this, item);
				workArea.enqueue(job);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public Object getParams() {
		return params;
	}

	public WorkArea getWorkArea() {
		return workArea;
	}

	public int getExecuteCount() {
		return execute_count;
	}

	public NodeCounter getNodeCounter(String fiberNodeId) {
		return workArea.getNodeCounter(fiberNodeId);
	}

	public DataFlowDefine getDataFlow() {
		return dataFlow;
	}

	public Flow getFiberFlow() {
		return dataFlow.getFiberFlow();
	}

	public Connector getConnector(String connectorAlias) {
		return dataFlow.getConnector(connectorAlias);
	}

	public LoggerLevel getLoggerLevel() {
		return dataFlow.getLoggerLevel();
	}

	/**
	 * Adds the time since startTime to the node's counter; with startTime 1500 ms ago, 1500 is
	 * added. The node must already have a counter in the work area.
	 */
	public void addElapsedTime(String nodeId, long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		NodeCounter c = getNodeCounter(nodeId);
		c.add(elapsed);
	}

	/**
	 * Finds the stream through the fiber task bound to the execution's runtime and uses the
	 * executing node's id, so it works from inside flow nodes that hold no stream reference.
	 */
	public static void addElapsedTime(Execution e, long startTime) {
		FiberTask task = FiberTask.getCurrentTask(e.getRuntime());
		String nodeId = e.getDefine().getId();
		task.getStream().addElapsedTime(nodeId, startTime);
	}

	public FiberTask getFiberTask(Long fiberId) {
		return workArea.getFiberTask(fiberId);
	}

	public int fiberTaskCount(String startNodeId) {
		return workArea.fiberTaskCount(startNodeId);
	}

	/**
	 * Each call returns a new read-only view whose values are read live at lookup time. Unknown
	 * names return null, set always refuses, and contains returns false even for names that get
	 * resolves.
	 */
	public Context getContext() {
		return new Context() {

			@Override
			public Object get(String property) {
				if ("last_error".equals(property)) {
					return last_error;
				}
				if ("number".equals(property)) {
					return DataStream.this.number;
				}
				if ("start_time".equals(property)) {
					return DataStream.this.mainJob.getStartTime();
				}
				if ("params".equals(property)) {
					return params;
				}
				if ("execute_count".equals(property)) {
					return DataStream.this.execute_count;
				}
				if ("stream_id".equals(property)) {
					return DataStream.this.id;
				}
				if ("stream_number".equals(property)) {
					return DataStream.this.number;
				}
				if ("trigger_id".equals(property)) {
					return dataFlow.getDataFlowTriggerId();
				}
				if ("trigger_number".equals(property)) {
					return dataFlow.getDataFlowTriggerNumber();
				}
				if ("total".equals(property)) {
					return counter.getTotalCount();
				}
				if ("success".equals(property)) {
					return counter.getCompletedCount();
				}
				if ("terminated".equals(property)) {
					return counter.getTerminatedCount();
				}
				if ("ommitted".equals(property)) {
					return counter.getOmmittedCount();
				}
				if ("state".equals(property)) {
					// Name of the work area's current DataStreamState, which buildMsg and notices
					// pass on as the stream state.
					return workArea.getDataStreamState().name();
				}
				return null;
			}

			@Override
			public boolean set(String property, Object value) {
				return false;
			}

			@Override
			public boolean contains(String property) {
				return false;
			}
		};
	}

	/**
	 * Null is ignored, so an earlier recorded error is not wiped out.
	 */
	void setLastError(Throwable error) {
		if (error != null) {
			this.last_error = error;
		}
	}

	public boolean isWorkAreaFull() {
		return workArea.isFull();
	}

	public LocalCache<Object, Object> getCache() {
		return vc_cache;
	}

	/**
	 * Live state from this running instance; the static overload below reads the same keys from a
	 * stored record without building a stream.
	 */
	public Map<String, Object> getState() {
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put("state", workArea.getDataStreamState().toString());
		state.put("id", id);
		state.put("number", number);
		state.put("total_count", counter.getTotalCount());
		state.put("completed_count", counter.getCompletedCount());
		state.put("terminated_count", counter.getTerminatedCount());
		state.put("ommitted_count", counter.getOmmittedCount());
		state.put("last_error", last_error);
		return state;
	}

	/**
	 * Counts come from the record's saved context_tag JSON, so they reflect the last persisted
	 * checkpoint rather than live counters.
	 */
	public static Map<String, Object> getState(DynamicObject info) {
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put("state", info.get("state"));
		state.put("id", info.get("id"));
		state.put("number", info.get("number"));
		Map<?, ?> json = (Map<?, ?>) Json.toObject(info.getString("context_tag"));
		state.put("total_count", D.i(json.get("total")));
		state.put("completed_count", D.i(json.get("success")));
		state.put("terminated_count", D.i(json.get("terminated")));
		state.put("ommitted_count", D.i(json.get("ommitted")));
		return state;
	}

	public boolean hasLicense() {
		// 首次调用时查询并缓存
		Boolean resLicense = this.resLicense;
		if (resLicense == null) {
			resLicense = this.resLicense = IscLicenseUtil.resHasLicense("iscx_resource", getDataFlow().getDataFlowResId());
		}
		return resLicense;
	}

}
