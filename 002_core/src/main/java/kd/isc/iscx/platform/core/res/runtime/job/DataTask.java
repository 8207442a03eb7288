/*
 * Base for the units of work a data stream schedules. Each task has an id scoped to its stream, a
 * guarded state and an optional release hook, and subclasses supply doJob, close and a context
 * digest. run moves a Ready task to Running and calls doJob, then records any error as Failed or
 * Terminated. Afterwards it returns a still-running task to Ready or closes a closed one, then
 * writes the error log and trace.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public abstract class DataTask {
	private long id;
	private volatile State state;
	private DataStream stream;
	private transient Throwable error;
	private volatile OnRelease onRelease;

	/**
	 * Terminated, Success and Stopped are the only closed states. Failed is not closed, so
	 * setState can still move a failed task on.
	 */
	public enum State {
		Ready, Running, Blocked, Waiting, Failed, Terminated {
			public boolean isClosed() {
				return true;
			}
		},
		Success {
			public boolean isClosed() {
				return true;
			}
		},
		Stopped {
			public boolean isClosed() {
				return true;
			}
		};

		public boolean isClosed() {
			return false;
		}
	}

	public interface OnRelease {
		public void doSomething();
	}

	/**
	 * A new task takes the next number from the work area's task sequence and starts Ready.
	 */
	protected DataTask(DataStream stream) {
		this.stream = stream;
		this.id = stream.getWorkArea().incTaskSequence();
		this.state = State.Ready;
	}

	/**
	 * Rebuilds a task from toJson output, taking id and state from the map. A state name that is
	 * not an enum constant makes valueOf throw.
	 */
	protected DataTask(DataStream stream, Map<String, Object> json) {
		this.stream = stream;
		this.id = D.l(json.get("id"));
		this.state = State.valueOf(D.s(json.get("state")));
	}

	public final Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", this.id);
		json.put("state", this.state);
		json.put("type", this.getClass().getName());
		this.innerToJson(json);
		return json;
	}

	public Throwable getError() {
		return error;
	}

	public final DataStream getStream() {
		return stream;
	}

	public final long getId() {
		return id;
	}

	public final State getState() {
		return state;
	}

	public final boolean isRunning() {
		return State.Running == state;
	}

	public final boolean isReady() {
		return State.Ready == state;
	}

	/**
	 * Once the task is closed, later calls are ignored, so a Success or Terminated result cannot
	 * be overwritten.
	 */
	protected final synchronized void setState(State state) {
		if (!this.state.isClosed()) {
			this.state = state;
		}
	}

	/**
	 * For each entry whose fiber task is not closed: if the execution's app has not started, the
	 * task is simply moved to ready. Otherwise the execution is resumed by injecting null, and a
	 * failed inject throws.
	 */
	protected final void resumeBatch(List<AbstractBatchApplication.Data> batch) {
		WorkArea workArea = stream.getWorkArea();
		for (AbstractBatchApplication.Data d : batch) {
			FiberTask task = d.getTask();
			if (task.getState().isClosed()) {
				continue;
			}
			FlowRuntime runtime = task.getFlowRuntime();
			String executionId = d.getExecutionId();
			Execution e = runtime.getExecution(executionId);
			if (!e.isAppStarted()) {
				workArea.moveToReady(task);
				continue;
			}
			if (runtime.inject(executionId, null)) {
				workArea.moveToReady(task);
			} else {
				throw new IscBizException(ResManager.loadKDString("不可能的错误，唤醒数据线任务失败。", "WorkArea_4", "isc-iscx-platform-core"));
			}
		}
	}

	protected abstract String innerGetContextDigest();

	protected abstract void innerToJson(Map<String, Object> json);

	/**
	 * Sets the task to state when it is in original. Unlike setState, this may also move a task
	 * out of a closed state, provided the original matches.
	 */
	protected synchronized boolean compareAndSetState(final State state, final State original) {
		if (this.state == original) {
			this.state = state;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts a hook only while the task is Running, and only once until takeOnRelease clears it;
	 * otherwise it throws.
	 */
	public synchronized void setOnRelease(OnRelease r) {
		if (this.state != State.Running) {
			throw new RuntimeException(this + " is running.");
		}
		if (this.onRelease != null) {
			throw new RuntimeException(this + "'s onRelease is set.");
		}
		this.onRelease = r;
	}

	/**
	 * Hands the hook over and clears it, so it runs at most once. With none set it returns a
	 * no-op, so callers need no null check.
	 */
	public synchronized OnRelease takeOnRelease() {
		OnRelease r = onRelease;
		onRelease = null;
		return r != null ? r : new OnRelease() {

			@Override
			public void doSomething() {

			}
		};

	}

	@Override
	public final String toString() {
		return this.getClass().getSimpleName() + "." + id + "." + state;
	}

	/**
	 * A task already Running or closed fails the compare-and-set, so doJob is skipped but
	 * postHandle still runs. A TaskCancelException marks the task Terminated and is rethrown after
	 * the license is popped.
	 */
	public final void run() {
		ConnectionManager.pushResLicense(this.getStream().hasLicense());
		try {
			SignalManager.checkCancelSignal();
			State expected = State.Ready;
			if (this.compareAndSetState(State.Running, expected)) { // 仅当任务仍处于就绪状态时执行
				doJob();
			}
		} catch (Throwable error) {
			handleError(error);
		} finally {
			ConnectionManager.popResLicense();
			this.postHandle();
		}
	}

	private void handleError(Throwable error) {
		this.error = error;
		if (error instanceof TaskCancelException) {
			this.setState(State.Terminated);
			throw (TaskCancelException) error;
		} else {
			this.setState(State.Failed);
		}
	}

	private void postHandle() {
		try {
			// A task still Running after doJob goes back to Ready so it can be scheduled again; a
			// closed task is closed here instead.
			this.compareAndSetState(State.Ready, State.Running);
			if (this.getState().isClosed()) {
				this.close();
			}
		} finally {
			saveErrorLog();
			saveTaskTrace(this);
		}
	}

	/**
	 * Records only closed tasks, and only at LoggerLevel.ALL. The digest is cut to 80 characters
	 * and the full JSON goes to data_tag.
	 */
	static void saveTaskTrace(DataTask t) {
		if (t.state.isClosed() && t.stream.getLoggerLevel() == LoggerLevel.ALL) {
			DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream_trace");
			trace.set("state", t.getState().toString());
			trace.set("type", t.getClass().getSimpleName());
			trace.set("time", new Timestamp(System.currentTimeMillis()));
			trace.set("data_stream", t.stream.getId());
			trace.set("data", StringUtil.trim(t.getContextDigest(), 80));
			trace.set("data_tag", Json.toString(t.toJson()));
			SaveServiceHelper.save(new DynamicObject[] { trace });
		}
	}

	/**
	 * Never throws: a failing digest is replaced by the error's cascaded message, so the logging
	 * paths cannot fail on it.
	 */
	public final String getContextDigest() {
		try {
			return innerGetContextDigest();
		} catch (Throwable e) {
			return StringUtil.getCascadeMessage(e);
		}
	}

	private void saveErrorLog() {
		if (this.error != null) {
			Util.saveErrorLog(this.getStream(), this.error, this);
		}
	}

	protected abstract void doJob();

	public abstract void close();

	public abstract boolean isResumeable();

	protected final void enqueue(FiberTask job) {
		this.getStream().getWorkArea().enqueue(job);
	}
}
