/*
 * Records each node's lifecycle in a data flow as string entries in a per-node map, which lives in
 * a flow-runtime property keyed by node id. Lifecycle callbacks write state, start_time, end_time
 * and elapsed there, and taken transitions go into a separate "trans" property. Both property
 * names get a parent-node prefix when the execution runs inside a different flow. getTraceInfo
 * reads the map back to build one node's trace row. ready sets start_time, and complete, fail,
 * leapOver and stop derive elapsed from it, so timing only appears if ready ran first.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class DataFlowNodeExecutionSync implements NodeExecutionSync {

	/**
	 * One shared stateless instance; the private constructor prevents creating others.
	 */
	public static final NodeExecutionSync IMPL = new DataFlowNodeExecutionSync();

	private DataFlowNodeExecutionSync() {
	}

	@Override
	public String newId(VariableScope define, FlowRuntime runtime) {
		// Returns null, so no id is produced by this sync.
		return null;
	}

	@Override
	public void begin(Execution e) {
		setPath(e);
		setState(e, "state", "arrived");
	}

	@Override
	public void complete(Execution e) {
		setState(e, "state", "completed");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void suspend(Execution e) {
		setState(e, "state", "suspended");
	}

	@Override
	public void resume(Execution e) {
		setState(e, "state", "running");
	}

	@Override
	public void fail(Execution e) {
		setState(e, "state", "failed");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void terminate(Execution e) {
		// A node that already completed keeps that state, and only its end time is updated; no
		// elapsed value is written on terminate.
		if (!"completed".equals(getState(e, "state"))) {
			setState(e, "state", "terminated");
		}
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public void reenter(Execution e) {
		setPath(e);
	}

	@Override
	public void ready(Execution e) {
		setState(e, "state", "ready");
		setState(e, "start_time", new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public void started(Execution e) {
		Node node = (Node) e.getDefine();
		// A node without a callback has nothing to wait for, so it is recorded as completed at
		// start instead of started.
		if (node.getCallback() == null) {
			setState(e, "state", "completed");
		} else {
			setState(e, "state", "started");
		}
	}

	@Override
	public void leapOver(Execution e) {
		setState(e, "state", "ignored");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	private static void setElapsedTime(Execution e) {
		// start_time was stored as Timestamp.toString() in ready and is parsed back with D.t.
		Timestamp started = D.t(getState(e, "start_time"));
		if (started == null) {
			return; // 如果找不到开始时间，则不再耗时。
		}

		long elapsed = System.currentTimeMillis() - started.getTime();
		// An elapsed value of 0 or less, as when start and end fall in the same millisecond,
		// leaves any earlier elapsed entry unchanged.
		if (elapsed <= 0) {
			return;
		}
		setState(e, "elapsed", String.valueOf(elapsed));
	}

	public static String getState(Execution e, String key) {
		String name = getStatePropertyName(e, "acts");
		Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
		if (acts == null) {
			return null;
		}
		String id = e.getDefine().getId();
		Map<String, String> info = (Map<String, String>) acts.get(id);
		if (info == null) {
			return null;
		}
		return info.get(key);
	}

	private static void setState(Execution e, String key, String value) {
		FlowRuntime runtime = e.getRuntime();
		String nodeId = e.getDefine().getId();
		innerSetState(runtime, e, nodeId, key, value);
	}

	private static void innerSetState(FlowRuntime runtime, Execution e, String nodeId, String key, String value) {
		String name = getStatePropertyName(e, "acts");
		Map<String, Object> acts = (Map<String, Object>) runtime.getProperty(name);
		if (acts == null) {
			// LinkedHashMap keeps nodes in the order they were first written.
			acts = new LinkedHashMap();
			runtime.setProperty(name, acts);
		}

		Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
		if (info == null) {
			// The per-node map is created on the node's first write and then stored under the node
			// id with the new key.
			info = new HashMap();
		}
		info.put(key, value);
		acts.put(nodeId, info);
	}

	public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
		final int SIZE = 16;
		Map<String, Object> data = new LinkedHashMap(SIZE);

		data.put("node_name", runtime.getFlow().getNode(nodeId).getTitle());

		// Reads the unprefixed "acts" name, the one getStatePropertyName returns for executions
		// that are not inside a different parent flow and for setStartNode.
		Map<String, Object> acts = (Map<String, Object>) runtime.getProperty("acts");
		if (acts == null) {
			return data;
		}

		Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
		if (info == null) {
			return data;
		}

		data.put("state", info.get("state"));
		data.put("start_time", info.get("start_time"));
		data.put("end_time", info.get("end_time"));
		// elapsed is stored as a millisecond string; it is converted with D.i and formatted by
		// TraceType.getTime.
		data.put("elapsed", TraceType.getTime(D.i(info.get("elapsed"))));
		// is_start is included only when set, which setStartNode does with "true".
		if (D.x(info.get("is_start"))) {
			data.put("is_start", Boolean.TRUE);
		}
		return data;
	}

	private void setPath(Execution e) {
		// Only executions entered through a transition are recorded; each taken transition id maps
		// to "true".
		String id = e.getTransitionId();
		if (id == null) {
			return;
		}

		Map<String, String> trans;
		String name = getStatePropertyName(e, "trans");
		trans = (Map<String, String>) e.getRuntime().getProperty(name);
		if (trans == null) {
			trans = new LinkedHashMap();
			e.getRuntime().setProperty(name, trans);
		}
		trans.put(id, "true");
	}

	/**
	 * Walks up from e's parent to the execution whose define id is "$", then steps to that
	 * execution's parent. If that parent exists and belongs to a different flow than e, the name
	 * gets that parent's id as a prefix, for example "n5/acts". A null e, as passed by
	 * setStartNode, keeps the plain name.
	 */
	private static String getStatePropertyName(Execution e, String name) {
		if (e == null) {
			return name;
		}
		Execution parent = e.getParent();
		while (!"$".equals(parent.getDefine().getId())) {
			parent = parent.getParent();
		}
		parent = parent.getParent();

		if (parent == null) {
			return name;
		}
		ProcessElement parentDefine = parent.getDefine();
		if (parentDefine.getFlow() != e.getDefine().getFlow()) {
			name = parentDefine.getId() + "/" + name;
		}
		return name;
	}

	/**
	 * Stops the execution, marks it stopped with end time and elapsed time, and counts it on the
	 * fiber task as completed. It is also counted as omitted when isFiberComplete is false.
	 */
	public static void stop(Execution e, boolean isFiberComplete) {
		e.stop();
		setState(e, "state", "stopped");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
		FiberTask.incCompletedCount(e);
		if (!isFiberComplete) {
			FiberTask.incOmmitedCount(e);
		}
		// A single remaining child means e is the last one, so the stream counter records the
		// whole fiber as completed or omitted, and an incomplete fiber also marks the task
		// stopped.
		if (e.getParent().getChildren().size() == 1) {
			// 所有子节点已中止,触发完成
			FiberTask currentTask = FiberTask.getCurrentTask(e);
			if (isFiberComplete) {
				currentTask.getStream().getCounter().incCompletedCount();
			} else {
				currentTask.getStream().getCounter().incOmmittedCount();
				currentTask.setStopped();
			}
		}
	}

	/**
	 * No execution is available here, so the flag goes into the plain "acts" property.
	 */
	public static void setStartNode(FlowRuntime runtime, String nodeId) {
		innerSetState(runtime, null, nodeId, "is_start", "true");
	}
}
