/*
 * Builds and launches data stream jobs, starting either from a trigger scheme (by id or number) or
 * from a flow definition. Each path resolves the trigger to its flow definition and persists a
 * stream record through DataFlowEngine.createDataStream. It then wraps that record's id in a
 * DataStreamJob. The start methods hand jobs to JobEngine for scheduling, while the execute
 * methods run a job in the calling thread without retry. List-based starts split the input into
 * batches sized from the flow's work area, with one stream per batch. The class also sends cancel
 * signals and re-queues existing streams whose state is C, F or U.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 * 数据流启动的便利类
 *
 */
public class DataFlowHelper {

    /**
     * 触发数据流启动
     *
     * @param dataFlowTriggerId 数据流启动方案ID
     */
    public static void start(long dataFlowTriggerId) {
        // The stream record is created before submission, so it exists even if the job has not yet
        // run.
        DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
        JobEngine.submit(job);
    }

    /**
     * 触发数据流启动
     *
     * @param dataFlowTriggerNumber 数据流启动方案编号
     * @throws IscBizException
     */
    public static void start(String dataFlowTriggerNumber) {
        long task_id = getIdByNumber(dataFlowTriggerNumber);
        start(task_id);
    }

    /**
     * 根据数据流启动方案编号获取数据流启动方案的ID
     *
     * @param dataFlowTriggerNumber 数据流启动方案编号
     * @return 数据流启动方案ID
     * @throws IscBizException
     */
    public static long getIdByNumber(String dataFlowTriggerNumber) {
        // Reads only the id column, and gets null when no trigger has this number; that case is
        // turned into a business exception naming the number.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("iscx_data_flow_trigger", "id", // 从缓存中快速读取
            new QFilter[] {new QFilter("number", "=", dataFlowTriggerNumber)});
        if (task == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码是%s的数据流启动方案不存在",
                "DataFlowHelper_2", "isc-iscx-platform-core", new Object[0]), dataFlowTriggerNumber));
        }
        return task.getLong("id");
    }

    /**
     * 执行数据流启动
     *
     * @param dataFlowTriggerId 数据流启动方案ID
     */
    public static void execute(long dataFlowTriggerId) {
        DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
        // Runs in the current thread, so a failure is not retried and surfaces to the caller.
        job.executeWithoutRetry();
    }

    /**
     * 执行数据流
     *
     * @param dataFlowTriggerNumber 数据流启动方案编号
     * @throws IscBizException
     */
    public static void execute(String dataFlowTriggerNumber) {
        long task_id = getIdByNumber(dataFlowTriggerNumber);
        execute(task_id);
    }

    /**
     * Goes from trigger to flow id to definition; the flow's own parameter values are evaluated,
     * and no debug content is passed.
     */
    private static DataStreamJob buildStreamJobByTriggerId(long dataFlowTriggerId) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
        return buildJobByFlow(flow);
    }

    /**
     * 根据数据流定义构建数据流
     *
     * @param flow 数据流定义
     * @return 数据流定义任务
     */
    public static DataStreamJob buildJobByFlow(DataFlowDefine flow) {
        return buildJobByFlow(flow, null);
    }

    /**
     * 根据数据流定义构建数据流
     *
     * @param flow 数据流定义
     * @param debug 调试内容
     * @return 数据流定义任务
     */
    public static DataStreamJob buildJobByFlow(DataFlowDefine flow, String debug) {
        Map<String, Object> params = flow.evalParamValues();
        return buildJobByFlowWithParams(flow, params, debug);
    }

    /**
     * 根据数据流定义构建数据流
     *
     * @param flow 数据流定义
     * @param params 参数值
     * @return 数据流定义任务
     */
    public static DataStreamJob buildJobByFlowWithParams(DataFlowDefine flow,
        Map<String, Object> params, String debug) {
        // The title has the form "stream number | flow name". The last argument is true only when
        // the flow's event model is not data pulling.
        DynamicObject info = DataFlowEngine.createDataStream(flow, params, debug);
        String title = info.getString("number") + " | " + flow.getName();
        long mutex = flow.getJobMutex();
        return new DataStreamJob(info.getLong("id"), title, mutex,
            !flow.getEventModel().isDataPulling());
    }

    /**
     * 直接执行单次数据流
     *
     * @param info 数据流数据包
     * @return 执行结果状态
     */
    public static Map<String, Object> execute(DynamicObject info) {
        // The info must be an already created stream record carrying data_flow_def, id and number.
        // Unlike the builders, this path uses mutex 0 and false for the last flag. It returns the
        // stream's state after the run finishes.
        DataFlowDefine flow = DataFlowDefine.get(info.getLong("data_flow_def"));
        String title = info.getString("number") + " | " + flow.getName();
        DataStreamJob job = new DataStreamJob(info.getLong("id"), title, 0, false);
        job.executeWithoutRetry();
        DataStream stream = job.getStream();
        return stream.getState();
    }

    /**
     * 触发数据流启动
     *
     * @param dataFlowTriggerId 数据流启动方案ID
     * @param list 根据该对象列表创建stream
     * @return 任务ID列表
     */
    public static long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
        return start(dataFlowTriggerId, list, null);
    }

    /**
     * 触发数据流启动
     *
     * @param dataFlowTriggerId 数据流启动方案ID
     * @param list 根据该对象列表创建stream
     * @param debug 调试内容
     * @return 任务ID列表
     */
    public static long[] start(long dataFlowTriggerId, List<Map<String, Object>> list, String debug) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
        return start(flow, list, debug);
    }

    /**
     * 根据数据流定义来创建数据流
     *
     * @param flow 数据流定义
     * @param list 根据该列表分批创建数据流
     * @param debug 调试内容
     * @return 任务ID列表
     */
    public static long[] start(DataFlowDefine flow, List<Map<String, Object>> list,
        String debug) {
        // A single-item list is submitted as one job. An empty list reaches makeDataStreamJobs
        // with size 0, so the loop there never runs and an empty job array is submitted.
        int dataSize = list.size();
        if (dataSize == 1) {
            DataStreamJob job = newDataStreamJob(flow, list, debug);
            long jobId = JobEngine.submit(job);
            return new long[] {jobId};
        } else {
            List<DataStreamJob> jobList = makeDataStreamJobs(list, flow, dataSize, debug);
            return JobEngine.submit(jobList.toArray(new DataStreamJob[0]));
        }
    }

    private static List<DataStreamJob> makeDataStreamJobs(List<Map<String, Object>> list,
        DataFlowDefine flow, int dataSize, String debug) {
        // Uses half of the flow's work area size, with a minimum of 1. A work area of 1 gives 0,
        // which is raised to 1, so each item gets its own job.
        int workAreaSize = Math.max(1, flow.getWorkAreaSize() / 2);
        List<DataStreamJob> jobList = new ArrayList<DataStreamJob>(dataSize);
        // Example: with a work area of 10, batchSize is 5, and 12 items become the ranges [0,5),
        // [5,10) and [10,12), giving three jobs.
        int batchSize = Math.min(dataSize, workAreaSize);
        for (int i = 0; i < dataSize; i += batchSize) {
            int to = Math.min(dataSize, i + batchSize);
            // subList is a view backed by the caller's list, not a copy, so that list must not be
            // structurally changed while the streams are being created.
            List<Map<String, Object>> subList = list.subList(i, to);
            DataStreamJob streamJob = newDataStreamJob(flow, subList, debug);
            jobList.add(streamJob);
        }
        return jobList;
    }

    /**
     * 创建数据流
     *
     * @param flow 数据流定义
     * @param subList 用于创建数据流的数据列表
     * @param debug 调试内容
     * @return 数据流任务
     */
    public static DataStreamJob newDataStreamJob(DataFlowDefine flow, List<Map<String, Object>> subList,
        String debug) {
        DynamicObject info = DataFlowEngine.createDataStream(flow, subList, debug);
        String title = info.getString("number") + " | " + flow.getName();
        long mutex = flow.getJobMutex();
        return new DataStreamJob(info.getLong("id"), title, mutex,
                !flow.getEventModel().isDataPulling());
    }

    /**
     * 尝试终止数据流
     *
     * @param procInstId 流程实例Id
     */
    public static void tryTerminate(long procInstId) {
        // Only sends a cancel signal keyed by the process instance id as a string, and returns
        // without waiting for any result.
        SignalManager.sendCancelSignal(String.valueOf(procInstId));
    }

    /**
     * 重试数据流
     *
     * @param ids 数据流id列表
     * @return 重试的数据流个数
     */
    public static int retry(List<Long> ids) {
        // Ids with no matching stream are simply absent from the result, and they are not counted.
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] list = BusinessDataServiceHelper.load("iscx_data_stream",
            "id,number,state,data_flow_trigger.name,data_flow_trigger.id,creator.id",
            new QFilter[] {filter});
        // One timestamp is shared by every job submitted in this call.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int jobs = 0;
        for (DynamicObject info : list) {
            String state = info.getString("state");
            // Only streams in states C, F or U are retried; streams in any other state are skipped
            // and not counted.
            if ("C".equals(state)
                || "F".equals(state)
                || "U".equals(state)) {
                long id = info.getLong("id");
                List<JobInfo> existsJobs = JobEngine.getJobsWithOwnerId(id);
                // A new job is submitted only when no job is owned by this stream; otherwise the
                // first existing job is started at once. Both cases add one to the returned count.
                if (existsJobs.isEmpty()) {
                    submitJob(now, info, id);
                } else {
                    // job可能已经存在
                    JobEngine.startImmediately(existsJobs.get(0).getId());
                }
                jobs++;
            }
        }
        return jobs;
    }

    /**
     * The title uses the trigger name rather than the flow name, and the mutex comes from the
     * trigger. The job is submitted at the given time on behalf of the stream's creator.
     */
    private static void submitJob(Timestamp now, DynamicObject info, long id) {
        String title =
            info.getString("number") + " | " + info.get("data_flow_trigger.name");
        long mutex = DataFlowTrigger.get(info.getLong("data_flow_trigger.id")).getJobMutex();
        DataStreamJob job = new DataStreamJob(id, title, mutex, false);
        long userId = info.getLong("creator.id");
        JobEngine.submitX(job, now, userId);
    }

}
