/*
 * Holds the in-memory task state of one data stream: every live task keyed by id, a ready queue, a
 * set of running tasks, and pools of blocked stream and batch tasks. Tasks enter through enqueue
 * or appendBatch and leave the ready queue through dequeue into the running set. They come back
 * through release, which sends each task by its state back to the ready queue, into a blocked
 * pool, or out of the map, and then tries to wake blocked tasks. Each ready enqueue or dequeue may
 * start more sub-task threads, up to the thread limit. generateContextJson writes the whole state
 * out, using a per-task JSON cache that is dropped whenever a task changes place.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.job.task.BatchTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

public final class WorkArea {

    /**
     * Handed out by incTaskSequence, restored by setTaskSequence, and written into the context
     * JSON as a quoted string.
     */
    private AtomicLong taskSequence;
    private final ConcurrentHashMap<String, NodeCounter> nodeCounters;
    /**
     * Live fiber tasks per start node id. The keys are fixed in the constructor to the fiber
     * flow's node ids; counts rise in enqueue and fall in release only once a task's state is
     * closed.
     */
    private final Map<String, AtomicInteger> fiberTaskCounters;

    private final Map<Long, DataTask> dataTasks;
    private final Set<DataTask> runningTaskPool;
    private final DataTaskQueue readyTaskQueue;

    private final Set<StreamTask> blockedStreamTaskPool;
    /**
     * Keyed by node id, so it holds at most one blocked batch per node; appendBatch keeps adding
     * fibers to that entry.
     */
    private final Map<String, BatchTask> blockedBatchTaskPool;

    /**
     * Serialized JSON of each task by id. An entry is removed on release or moveToReady so the
     * next generateContextJson serializes the task again.
     */
    private final Map<Long, String> jsonBuffer;

    private final DataStream stream;

    private final int capacity;

    /**
     * Integer 90 percent of capacity, for example 100 gives 90 and 5 gives 4; resumeBlockedTasks
     * compares the live task count with it.
     */
    private final int capacityThreshold;

    private final int maxThreads;

    /**
     * Set to 1 by setRunning, raised by tryStartSubTask and lowered by decCurrentThreads.
     */
    private int currentThreads;

    private boolean is_running;

    private boolean has_failed;

    private boolean has_terminated;

    WorkArea(DataStream stream) {
        taskSequence = new AtomicLong(0);
        nodeCounters = new ConcurrentHashMap<String, NodeCounter>();
        fiberTaskCounters = new HashMap<>(16);
        runningTaskPool = new HashSet<>();
        dataTasks = new LinkedHashMap<Long, DataTask>();
        blockedStreamTaskPool = new HashSet<>();
        blockedBatchTaskPool = new HashMap<>();
        this.jsonBuffer = new HashMap<Long, String>();
        this.is_running = false;
        this.has_failed = false;
        this.has_terminated = false;
        this.stream = stream;
        DataFlowDefine dataFlow = stream.getDataFlow();

        // Debug streams run on a single thread whatever the flow configures.
        if (FiberUtil.isDebug(stream)) {
            maxThreads = 1;
        } else {
            maxThreads = Math.max(1, dataFlow.getMaxThreads());
        }

        // Capacity never drops below 5, even if the configured size is smaller.
        this.capacity = Math.max(5, dataFlow.getWorkAreaSize());
        this.capacityThreshold = capacity * 9 / 10;
        readyTaskQueue = new DataTaskQueue(dataFlow.getTerminalNodeCount());
        // Counters are created up front for every fiber node, so later lookups by start node id
        // find an entry.
        for (String nodeId : dataFlow.getFiberFlow().getNodes().keySet()) {
            fiberTaskCounters.put(nodeId, new AtomicInteger(0));
        }
    }

    synchronized boolean isRunning() {
        return is_running;
    }

    /**
     * Checks run in a fixed order: a running stream reports R even when the terminated or failed
     * flag is set, and S is reported only when no task remains in the map.
     */
    synchronized DataStreamState getDataStreamState() {
        if (is_running) {
            return DataStreamState.R;
        }

        if (has_terminated) {
            return DataStreamState.X;
        }

        if (has_failed) {
            return DataStreamState.F;
        }

        if (dataTasks.isEmpty()) {
            return DataStreamState.S;
        }

        return DataStreamState.U;
    }

    synchronized void setRunning() {
        is_running = true;
        currentThreads = 1;
    }

    /**
     * After this, enqueue ignores new tasks. Each task that is not running is switched to
     * Terminated from its observed state, and its trace is saved and it leaves the map only when
     * that swap succeeds; running tasks stay and are dealt with when released.
     */
    synchronized void terminate() {
        has_terminated = true;
        readyTaskQueue.clear();
        blockedBatchTaskPool.clear();
        blockedStreamTaskPool.clear();
        jsonBuffer.clear();
        for (Iterator<Map.Entry<Long, DataTask>> i = dataTasks.entrySet().iterator(); i.hasNext(); ) {
            DataTask t = i.next().getValue();
            DataTask.State state = t.getState();
            if (state == DataTask.State.Running) {
                continue;
            }
            if (t.compareAndSetState(DataTask.State.Terminated, state)) {
                DataTask.saveTaskTrace(t);
                i.remove();
            }
        }
        resetRunning();
    }

    /**
     * Clears the running flag only when nothing is running or ready; otherwise it returns the
     * current flag unchanged.
     */
    synchronized boolean resetRunning() {
        if (runningTaskPool.isEmpty() && readyTaskQueue.isEmpty()) {
            is_running = false;
            return false;
        }
        return is_running;
    }

    /**
     * The first map counts FiberTask instances per state and the second counts every other task;
     * every state is present, with zero if no task has it.
     */
    synchronized Pair<Map<DataTask.State, AtomicInteger>, Map<DataTask.State, AtomicInteger>> taskCount() {
        Map<DataTask.State, AtomicInteger> map1 = new HashMap<>(DataTask.State.values().length);
        Map<DataTask.State, AtomicInteger> map2 = new HashMap<>(DataTask.State.values().length);
        for (DataTask.State state : DataTask.State.values()) {
            map1.put(state, new AtomicInteger(0));
            map2.put(state, new AtomicInteger(0));
        }
        for (DataTask job : dataTasks.values()) {
            if (job instanceof FiberTask) {
                map1.get(job.getState()).incrementAndGet();
            } else {
                map2.get(job.getState()).incrementAndGet();
            }
        }
        return new Pair<>(map1, map2);
    }

    synchronized int dataJobsCount() {
        return dataTasks.size();
    }

    synchronized int failedJobsCount() {
        int count = 0;
        for (DataTask job : dataTasks.values()) {
            if (job.getState() == DataTask.State.Failed) {
                count++;
            }
        }
        return count;
    }

    synchronized int readyJobsCount() {
        return readyTaskQueue.size();
    }

    /**
     * The fiber counter is lowered before the task is routed, and blocked tasks are resumed last,
     * because removing a finished task may bring the live count under the threshold.
     */
    synchronized void release(DataTask task) {
        stream.setLastError(task.getError());
        decreaseFiberTaskCounter(task);
        task.takeOnRelease().doSomething();
        innerReleaseTask(task);
        resumeBlockedTasks();
    }

    /**
     * Failed and Waiting tasks stay in the task map; Failed also sets the failed flag. Any state
     * not listed throws.
     */
    private synchronized void innerReleaseTask(DataTask task) {
        jsonBuffer.remove(task.getId());
        runningTaskPool.remove(task);
        DataTask.State state = task.getState();
        switch (state) {
            case Ready:
                readyJobEnqueue(task);
                break;
            case Success:
            case Stopped:
                dataTasks.remove(task.getId());
                break;
            case Blocked:
                blockedTaskEnqueue(task);
                break;
            case Failed:
                has_failed = true;
                break;
            case Waiting:
                break;
            case Terminated:
                dataTasks.remove(task.getId());
                has_terminated = true;
                break;
            default:
                String s = String.format(ResManager.loadKDString("被释放的任务状态不合法，ID是：%1$s，任务类型是：%2$s，状态是：%3$s"
                        , "WorkArea_5", "isc-iscx-platform-core"), task.getId(), task.getClass().getSimpleName(), state);
                throw new IllegalArgumentException(s);
        }
    }

    /**
     * Only stream and batch tasks can wait here; a second blocked batch for the same node replaces
     * the first in the pool.
     */
    private void blockedTaskEnqueue(DataTask task) {
        if (task instanceof StreamTask) {
            blockedStreamTaskPool.add((StreamTask) task);
        } else if (task instanceof BatchTask) {
            BatchTask batch = (BatchTask) task;
            blockedBatchTaskPool.put(batch.getNodeId(), batch);
        } else {
            throw new UnsupportedOperationException(task + " couldn't be blocked.");
        }
    }

    /**
     * Fills the cache only for tasks that have no entry yet, then builds a single JSON object from
     * the sequence, the node counters, the cached tasks and the stream totals.
     */
    synchronized String generateContextJson() {
        for (Map.Entry<Long, DataTask> e : dataTasks.entrySet()) {
            if (!jsonBuffer.containsKey(e.getKey())) {
                jsonBuffer.put(e.getKey(), Json.toString(e.getValue().toJson()));
            }
        }
        StringBuilder json = new StringBuilder(512 * 1024);
        json.append('{');
        appendTaskSequence(json);
        json.append(',');
        appendCounters(json);
        json.append(',');
        appendTasks(json);
        DataFiberCounter c = stream.getCounter();
        json.append(",\"total\":").append(c.getTotalCount());
        json.append(",\"success\":").append(c.getCompletedCount());
        json.append(",\"terminated\":").append(c.getTerminatedCount());
        json.append(",\"ommitted\":").append(c.getOmmittedCount());
        json.append('}');
        return json.toString();
    }

    private void appendTaskSequence(StringBuilder json) {
        json.append('"').append("task_sequence").append('"').append(':');
        json.append('"').append(taskSequence.get()).append('"');
    }

    /**
     * Failed counts per node are summed from every fiber task's failed nodes; for example, two
     * fiber tasks that both list node A give A a failed value of 2.
     */
    private void appendCounters(StringBuilder json) {
        Map<String, Integer> failedNodes = new HashMap<>();
        for (DataTask t : dataTasks.values()) {
            if (t instanceof FiberTask) {
                for (String nodeId : ((FiberTask) t).getFailedNodes()) {
                    failedNodes.put(nodeId, 1 + D.i(failedNodes.get(nodeId)));
                }
            }
        }
        json.append("\"counter\":");
        json.append('[');
        boolean first = true;
        for (Map.Entry<String, NodeCounter> e : nodeCounters.entrySet()) {
            if (first) {
                first = false;
            } else {
                json.append(',');
            }
            String nodeId = e.getKey();
            NodeCounter c = e.getValue();
            json.append('{');
            json.append('"').append("id").append('"').append(':').append('"').append(nodeId).append('"');
            json.append(',');
            // Double quotes in the title become single quotes so the hand-built JSON string stays
            // well formed.
            String nodeTitle = stream.getFiberFlow().getNode(nodeId).getTitle().replace('"', '\'');
            json.append('"').append("title").append('"').append(':').append('"').append(nodeTitle).append('"');
            json.append(',');
            json.append('"').append("elapsed").append('"').append(':').append(c.getTimeElapsed()).append(' ');
            json.append(',');
            json.append('"').append("completed").append('"').append(':').append(c.getCompletedCount()).append(' ');
            json.append(',');
            json.append('"').append("ommited").append('"').append(':').append(c.getOmmitedCount()).append(' ');
            json.append(',');
            json.append('"').append("failed").append('"').append(':').append(D.i(failedNodes.get(nodeId))).append(' ');
            json.append('}');
        }
        json.append(']');
    }

    private void appendTasks(StringBuilder json) {
        json.append('"').append("task").append('"').append(':');
        json.append('[');
        boolean first = true;
        for (String item : jsonBuffer.values()) {
            if (first) {
                first = false;
            } else {
                json.append(',');
            }
            json.append(item);
        }
        json.append(']');
    }

    /**
     * Counts tasks in every state, including blocked and failed ones.
     */
    synchronized boolean isFull() {
        return capacity <= dataTasks.size();
    }

    /**
     * Returns null when nothing is ready. The finally block tries to start more threads even when
     * the dequeued task is already running and an exception is thrown.
     */
    synchronized DataTask dequeue() {
        if (readyTaskQueue.isEmpty()) {
            return null;
        }
        try {
            DataTask job = readyTaskQueue.dequeue();
            if (runningTaskPool.add(job)) {
                return job;
            } else {
                throw new IscBizException(job + " is Running.");
            }
        } finally {
            tryStartSubTask();
        }
    }

    /**
     * A task already in the running set is rejected. Threads are started only once the stream is
     * running, so tasks queued before setRunning just wait.
     */
    private synchronized void readyJobEnqueue(DataTask task) {
        if (!runningTaskPool.contains(task)) {
            readyTaskQueue.enqueue(task);
            if (is_running) {
                tryStartSubTask();
            }
        } else {
            throw new IscBizException(task + " is Running.");
        }
    }

    /**
     * After terminate, new tasks are dropped silently. A duplicate id throws before any counter
     * changes. Tasks that are neither Ready nor Blocked are only recorded in the map.
     */
    public synchronized void enqueue(DataTask t) {
        if (has_terminated) {
            return;
        }
        if (dataTasks.containsKey(t.getId())) {
            String s = String.format(ResManager.loadKDString("任务ID重复，ID是：%1$s，任务类型是：%2$s", "WorkArea_6", "isc-iscx-platform-core")
                    , t.getId(), t.getClass().getSimpleName());
            throw new IllegalArgumentException(s);
        }

        increaseFiberTaskCounter(t);

        dataTasks.put(t.getId(), t);

        if (t.getState() == DataTask.State.Ready) {
            readyJobEnqueue(t);
        } else if (t.getState() == DataTask.State.Blocked) {
            blockedTaskEnqueue(t);
        }
    }

    private void increaseFiberTaskCounter(DataTask t) {
        if (t instanceof FiberTask) {
            String key = ((FiberTask) t).getStartNodeId();
            AtomicInteger counter = fiberTaskCounters.get(key);
            counter.incrementAndGet();
        }
    }

    /**
     * Not synchronized; reads the live fiber task count for a start node.
     */
    int fiberTaskCount(String startNodeId) {
        AtomicInteger counter = fiberTaskCounters.get(startNodeId);
        return counter.get();
    }

    /**
     * Only closed states lower the count, so a fiber task released as Ready or Blocked still
     * counts as live.
     */
    private void decreaseFiberTaskCounter(DataTask t) {
        if (t.getState().isClosed() && (t instanceof FiberTask)) {
            String key = ((FiberTask) t).getStartNodeId();
            AtomicInteger counter = fiberTaskCounters.get(key);
            counter.decrementAndGet();
        }
    }

    /**
     * Takes the task out of whichever blocked pool holds it and drops its cached JSON, since its
     * state has changed.
     */
    synchronized void moveToReady(DataTask task) {
        task.setState(DataTask.State.Ready);
        readyJobEnqueue(task);
        jsonBuffer.remove(task.getId());
        if (task instanceof BatchTask) {
            blockedBatchTaskPool.remove(((BatchTask) task).getNodeId());
        } else if (task instanceof StreamTask) {
            blockedStreamTaskPool.remove(task);
        }
    }

    /**
     * Stream tasks resume when the ready queue is empty or the live count is at or under the
     * threshold, and then only those that report themselves resumable. With capacity 100, 95 live
     * tasks and a non-empty ready queue, none resume. Batches are all released together, only when
     * the ready queue is still empty after this.
     */
    private synchronized void resumeBlockedTasks() {
        if ((readyTaskQueue.isEmpty() || dataTasks.size() <= capacityThreshold) && !blockedStreamTaskPool.isEmpty()) {
            for (Iterator<StreamTask> it = blockedStreamTaskPool.iterator(); it.hasNext(); ) {
                StreamTask t = it.next();
                if (t.isResumeable()) {
                    t.setState(DataTask.State.Ready);
                    readyJobEnqueue(t);
                    it.remove();
                }
            }
        }
        if (readyTaskQueue.isEmpty() && !blockedBatchTaskPool.isEmpty()) {
            for (BatchTask t : blockedBatchTaskPool.values()) {
                t.setState(DataTask.State.Ready);
                readyJobEnqueue(t);
            }
            blockedBatchTaskPool.clear();
        }
    }

    /**
     * Starts one thread for each free slot, capped by the number of ready tasks. With maxThreads
     * 4, one current thread and 5 ready tasks, it starts 3 and currentThreads becomes 4. A zero or
     * negative slot count starts none.
     */
    private synchronized void tryStartSubTask() {
        int j = Math.min(maxThreads - currentThreads, readyTaskQueue.size());
        for (int i = 0; i < j; i++) {
            stream.getMainJob().startSubTaskThread();
            currentThreads++;
        }
    }

    public synchronized int getCurrentThreads() {
        return currentThreads;
    }

    synchronized void decCurrentThreads() {
        currentThreads--;
    }

    /**
     * Works without the lock: putIfAbsent followed by get makes concurrent callers for the same
     * node share one counter.
     */
    NodeCounter getNodeCounter(String fiberNodeId) {
        NodeCounter c = nodeCounters.get(fiberNodeId);
        if (c == null) {
            nodeCounters.putIfAbsent(fiberNodeId, new NodeCounter(0, 0, 0L));
            c = nodeCounters.get(fiberNodeId);
        }
        return c;
    }

    /**
     * Closes every task and ignores errors, so one failing close does not stop the rest; the task
     * map is left as it is.
     */
    synchronized void dispose() {
        for (DataTask t : dataTasks.values()) {
            try {
                t.close();
            } catch (Throwable e) {
            }
        }
    }

    long incTaskSequence() {
        return taskSequence.incrementAndGet();
    }

    void setTaskSequence(long task_sequence) {
        this.taskSequence.set(task_sequence);
    }

    void addNodeCounter(String nodeId, NodeCounter c) {
        nodeCounters.put(nodeId, c);
    }

    /**
     * Looks up the open batch by the execution's node id and creates and enqueues one if there is
     * none. The lookup finds a batch later only if enqueue placed it in the blocked pool. With
     * batchSize 3, the third append moves the batch to ready and removes it from the pool, so the
     * next append starts a new batch.
     */
    protected synchronized void appendBatch(final Execution e, final int batchSize) {
        String nodeId = e.getDefine().getId();
        BatchTask batch = blockedBatchTaskPool.get(nodeId);
        if (batch == null) {
            batch = new BatchTask(stream, batchSize, nodeId);
            enqueue(batch);
        }
        batch.appendFiberTask(FiberTask.getCurrentTask(e), e.getId());
        if (batch.getFiberCount() >= batchSize) {
            moveToReady(batch);
        }
    }

    /**
     * Returns null for an unknown id; the cast expects the id to belong to a fiber task.
     */
    synchronized FiberTask getFiberTask(Long fiberId) {
        return (FiberTask) dataTasks.get(fiberId);
    }

}
