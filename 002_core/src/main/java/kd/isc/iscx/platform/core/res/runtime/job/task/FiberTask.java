/*
 * Carries one data record through the fiber flow as its own flow runtime, starting at a given
 * node. A new task builds its runtime lazily on the first getFlowRuntime call, while a restored
 * task rebuilds it from the "runtime" JSON entry. The task registers itself on the runtime as the
 * transient "$this" property, which is how listeners and the static helpers get from an execution
 * back to the task and its stream. doJob resumes the runtime and maps the outcome to Stopped,
 * Success or Waiting, and the set of failed nodes lives as a runtime property.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class FiberTask
  extends DataTask
{
  /**
   * Null for a new task until getFlowRuntime first runs.
   */
  private FlowRuntime fiber;
  private final String startNodeId;
  /**
   * Used only to build the runtime, and not set by the JSON constructor.
   */
  private transient AbstractDataModel dataModel;
  private transient Map<String, Object> data;

  public FiberTask(DataStream stream, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data) {
    super(stream);
    this.startNodeId = startNodeId;
    this.data = data;
    this.dataModel = dataModel;
  }

  FiberTask(DataStream stream, Map<String, Object> json)
  {
    super(stream, json);
    Flow flow = stream.getFiberFlow();
    this.fiber = flow.fromJson((Map)json.get("runtime"));
    // A restored fiber waiting for its batch is found by the batch before it runs again here.
    this.fiber.setTransientProperty("$this", this);
    this.startNodeId = ((String)json.get("startNodeId"));
    FiberUtil.prepareDebugger(this.fiber, stream);
  }

  private static FlowRuntime createFiber(DataStream stream, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data, long taskId)
  {
    // The runtime's instance id is this task's id as text. The input is stored under the data
    // model's variable name, and its digest is stored once as "input_digest".
    FlowRuntime fiber = stream.getFiberFlow().newInstance(String.valueOf(taskId));
    fiber.setStartup(new String[] { startNodeId });
    DataFlowNodeExecutionSync.setStartNode(fiber, startNodeId);
    fiber.set(dataModel.getVariableName(), data);
    fiber.setProperty("input_digest", dataModel.digest(data));
    FiberUtil.prepareDebugger(fiber, stream);
    IscRuntimeInfo.get().incDataFlowFiberCount();
    return fiber;
  }

  /**
   * Synchronized so that concurrent first calls create only one runtime.
   */
  public synchronized FlowRuntime getFlowRuntime() {
    FlowRuntime fiber = this.fiber;
    if (fiber == null) {
      fiber = (this.fiber = createFiber(getStream(), this.startNodeId, this.dataModel, this.data, getId()));
    }
    return fiber;
  }

  public String innerGetContextDigest()
  {
    return (String)getFlowRuntime().getProperty("input_digest");
  }

  public String getStartNodeId() {
    return this.startNodeId;
  }

  public void close()
  {
  }

  protected void innerToJson(Map<String, Object> json)
  {
    // Forces the runtime to be created, so even a task that has never run writes a runtime.
    FlowRuntime fiber = getFlowRuntime();

    json.put("runtime", fiber.toJson());
    json.put("startNodeId", this.startNodeId);
  }

  protected void doJob()
  {
    FlowRuntime fiber = getFlowRuntime();
    // Registered before resume so that listeners firing during this run can find the task.
    fiber.setTransientProperty("$this", this);
    try {
      fiber.resume();
      // A closed runtime becomes Stopped if setStopped flagged it, and Success otherwise. A
      // runtime left open means the fiber paused, so the task is Waiting.
      if (fiber.isClosed()) {
        if (D.x(fiber.getProperty("is_stopped")))
          setState(DataTask.State.Stopped);
        else {
          setState(DataTask.State.Success);
        }
        IscRuntimeInfo.get().incDataFlowFiberCompleteCount();
      } else {
        setState(DataTask.State.Waiting);
      }
    } catch (Throwable e) {
      // A cancelled fiber has its runtime terminated and is not counted as failed; any other error
      // is counted as failed. Both are rethrown.
      if ((e instanceof TaskCancelException))
        fiber.terminate();
      else {
        getStream().getCounter().incFailedCount();
      }
      throw e;
    }
  }

  /**
   * Only sets the flag; doJob reads it once the runtime closes.
   */
  public void setStopped() {
    getFlowRuntime().setProperty("is_stopped", Boolean.TRUE);
  }

  void registerFailedNode(Execution e)
  {
    Set failedNodes = innerGetFailedNodes();
    failedNodes.add(e.getDefine().getId());
  }

  void unregisterFailedNode(Execution e)
  {
    Set failedNodes = innerGetFailedNodes();
    failedNodes.remove(e.getDefine().getId());
  }

  public Set<String> getFailedNodes()
  {
    Set s = innerGetFailedNodes();
    // The unmodifiable set is a read-only view, so it reflects later register and unregister
    // calls.
    return s.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(s);
  }

  /**
   * The set is created once and stored on the runtime, so all callers share it. Calling this also
   * forces the runtime to be created.
   */
  private Set<String> innerGetFailedNodes() {
    FlowRuntime fiber = getFlowRuntime();

    Set failedNodes = (Set)fiber.getProperty("failed_nodes");
    if (failedNodes == null) {
      failedNodes = new HashSet();
      fiber.setProperty("failed_nodes", failedNodes);
    }
    return failedNodes;
  }

  public boolean isResumeable()
  {
    // Unlike BatchTask, a fiber task reports that it cannot be resumed.
    return false;
  }

  public static FiberTask getCurrentTask(Execution e) {
    return (FiberTask)e.getRuntime().getTransientProperty("$this");
  }

  public static FiberTask getCurrentTask(FlowRuntime fiber) {
    return (FiberTask)fiber.getTransientProperty("$this");
  }

  public static void incOmmitedCount(Execution e) {
    FiberTask task = getCurrentTask(e.getRuntime());
    String nodeId = e.getDefine().getId();
    // Counts per node, using the id of the definition of the execution.
    task.getStream().getNodeCounter(nodeId).incOmmitedCount();
  }

  public static void incCompletedCount(Execution e) {
    FiberTask task = getCurrentTask(e.getRuntime());
    String nodeId = e.getDefine().getId();
    task.getStream().getNodeCounter(nodeId).incCompletedCount();
  }

  public static void stopCurrentFiber(Execution e)
  {
    // A null execution is ignored.
    if (e != null)
      DataFlowNodeExecutionSync.stop(e, false);
  }
}
