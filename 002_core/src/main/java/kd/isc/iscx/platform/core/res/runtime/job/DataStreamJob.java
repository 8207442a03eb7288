/*
 * Job that the job engine runs for one data stream record. run first marks the record running and
 * builds the DataStream. It then pulls tasks from the stream's WorkArea on the calling thread and
 * on any sub-task threads, and finally disposes the work area, updates the stored state, publishes
 * end messages and notices and may schedule a retry. getParam and the (number, param) constructor
 * turn id, mutex and isLight into comma-separated text and back. threadCount is shared by every
 * doTask call of this job and shows up in progress text.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.MQueueWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;

public final class DataStreamJob implements Job {
	private long id;
	private String number;
	private long mutex;
	private boolean isLight;
	/**
	 * Null until setRunning succeeds; progress and summary methods check for that.
	 */
	private volatile DataStream stream;
	private Timestamp start_time;
	private static Log logger = LogFactory.getLog(DataStreamJob.class);

	public DataStreamJob(long id, String number, long mutex, boolean isLightJob) {
		this.id = id;
		this.number = number;
		this.mutex = mutex;
		this.isLight = isLightJob;
	}

	/**
	 * Parses the "id,mutex,isLight" text from getParam in the same field order; the two must
	 * change together.
	 */
	DataStreamJob(String number, String param) {
		this.number = number;
		String[] s = param.split(",");
		this.id = D.l(s[0]);
		this.mutex = D.l(s[1]);
		this.isLight = D.x(s[2]);
	}

	@Override
	public String getParam() {
		// For example "123,45,true".
		return id + "," + mutex + "," + isLight;
	}

	@Override
	public String getTitle() {
		return number;
	}

	@Override
	public boolean isLightTask() {
		return isLight;
	}

	@Override
	public Date getStartTime() {
		return start_time;
	}

	@Override
	public JobFactory getFactory() {
		return new DataStreamJobFactory();
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public long getMutex() {
		return mutex;
	}

	public DataStream getStream() {
		return stream;
	}

	/**
	 * Done counts completed, failed and omitted rows, but not terminated ones. With total 100,
	 * success 60, failed 5 and omitted 5, progress is 70 of 100. Elapsed seconds are held at 1 or
	 * more.
	 */
	@Override
	public Progress getRealtimeProgress() {
		if (stream == null) {
			return null;
		}
		int total = stream.getCounter().getTotalCount();
		int success = stream.getCounter().getCompletedCount();
		int ommittedCount = stream.getCounter().getOmmittedCount();
		int failed = stream.getCounter().getFailedCount();
		WorkArea workArea = stream.getWorkArea();
		int workAreaSize = workArea.dataJobsCount();
		long elapsed = Math.max(1 , ((System.currentTimeMillis() - this.start_time.getTime()) / 1000));
		String threadSummary = threadCount + ", " + elapsed;
		String description = String.format(ResManager.loadKDString("%1$s; 工作区:%2$s, 线程数：%3$s", "DataStreamJob_3", "isc-iscx-platform-core", new Object[0]), stream.getContextDigest(), workAreaSize, threadSummary);
		return new Progress(total, success + failed + ommittedCount, description);
	}

	@Override
	public String getJobSummary() {
		if (stream == null) {
			return "";
		}
		String s = stream.getContextDigest();
		if (stream.getWorkArea().isFull()) {
			s = s + ", ";
			s = s + ResManager.loadKDString("工作区: 满载", "DataStreamJob_2", "isc-iscx-platform-core", new Object[0]);
		}
		return s.trim();
	}

	/**
	 * Retry handling runs in finally, so a failed stream can be resubmitted even when execute
	 * throws. It runs only if this call won the switch to running.
	 */
	@Override
	public void run() {
		if (setRunning()) {
			try {
				execute();
			} finally {
				handleRetry();
			}
		}
	}

	public void executeWithoutRetry() {
		if (setRunning()) {
			execute();
		} else {
			String message = String.format(ResManager.loadKDString("数据流（%s）正在执行中或已结束。", "DataStreamJob_4", "isc-iscx-platform-core", new Object[0]), number);
			throw new IscBizException(message);
		}
	}

	/**
	 * After a cancel, the work area is terminated before rethrowing. The finally block unregisters
	 * signals, waits for sub-task threads, then disposes and updates state before messages and
	 * notices. That order lets the end message and notice read the final state.
	 */
	private void execute() {
		try {
			publishStartMessage(); // 通知mq，数据流启动
			IscRuntimeInfo.get().incDataFlowExecuteTotalCount();
			tryDeleteLogs();
			SignalManager.registerTask(D.s(id));
			ScheduleManager.submit(new DataStreamProgress(this), stream.getDataFlow().getCheckPoint());
			doMainTask();
		} catch (TaskCancelException e) {
			stream.getWorkArea().terminate();
			throw e;
		} finally {
			SignalManager.unregisterTask(D.s(id));
			waitForSubTasks();
			updateStateAndDisposeTask();
			publishEndMessage(); // 通知mq,数据流结束
			sendDataStreamNotice();
		}
	}

	/**
	 * retryIndex is the execute count minus one, and the interval is in minutes. With execute
	 * count 1, max retries 3 and interval 5 for index 0, a new job is submitted to start 300000 ms
	 * later.
	 */
	private void handleRetry() {
		// 如果是异常结束的数据流，判断是否还需要重试
		if (DataStreamState.F == stream.getWorkArea().getDataStreamState()) {
			int retryIndex = stream.getExecuteCount() - 1;
			if (retryIndex < stream.getDataFlow().getMaxRetryTimes()) {
				int delay = stream.getDataFlow().getRetryInterval(retryIndex) * 60000;
				DataStreamJob job = new DataStreamJob(id, number, mutex, isLight);
				JobEngine.submit(job, new Timestamp(System.currentTimeMillis() + delay));
			}
		}
	}

	/**
	 * Publish failures are only logged, so a broken topic cannot stop the stream from starting.
	 */
	private void publishStartMessage() {
		try {
			long id = stream.getDataFlow().getStartMqTopic();
			publishMsg(id, "IscxDataFlowEventStart");
		} catch (Exception e) {
			logger.warn("数据流启动方案执行时通知mq发生错误," + "启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
		}

	}

	private void publishEndMessage() {
		try {
			long id = stream.getDataFlow().getEndMqTopic();
			publishMsg(id, "IscxDataFlowEventEnd");
		} catch (Exception e) {
			logger.warn("数据流启动方案结束时回调mq发生错误," + "启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
		}
	}

	/**
	 * A topic id of 0 means no topic is set, and nothing is sent. The writer is closed even if
	 * building or writing the message fails.
	 */
	private void publishMsg(long topicId, String type) {
		if (topicId != 0) {
			TriggerMessageParam messageParam = new TriggerMessageParam(topicId, 1);
			MQueueWriter writer = null;
			try {
				Map<String, Object> msg = buildMsg(type); // 构建消息
				writer = new MQueueWriter(messageParam);
				writer.write(msg); // 消息推送执行
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	private Map<String, Object> buildMsg(String type) {
		Context context = stream.getContext();
		Map<String, Object> data = new HashMap<>(16);
		data.put("stream_id", context.get("stream_id"));
		data.put("stream_number", context.get("stream_number"));
		data.put("trigger_id", context.get("trigger_id"));
		data.put("trigger_number", context.get("trigger_number"));
		data.put("state", context.get("state"));
		data.put("total", context.get("total"));
		data.put("success", context.get("success"));
		data.put("terminated", context.get("terminated"));
		data.put("ommitted", context.get("ommitted"));
		data.put("start_time", context.get("start_time"));
		data.put("params", context.get("params"));
		data.put("execute_count", context.get("execute_count"));
		// The error object is reduced to its cascaded message text.
		data.put("last_error", StringUtil.getCascadeMessage((Throwable) context.get("last_error")));
		data.put("type", type);

		return data;
	}

	/**
	 * Failed streams send the failure notice as a warning and successful ones send the success
	 * notice as a message. Other states, or a missing notice, send nothing.
	 */
	private void sendDataStreamNotice() {
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		if (DataStreamState.F == state) {
			NoticeSend notice = stream.getDataFlow().getFailedNotice();
			if (notice != null) {
				notice.send(this.createContext(), NoticeSend.NoticeType.warning);
			}
		} else if (DataStreamState.S == state) {
			NoticeSend notice = stream.getDataFlow().getSuccessNotice();
			if (notice != null) {
				notice.send(this.createContext(), NoticeSend.NoticeType.message);
			}
		}
	}

	private Map<String, Object> createContext() {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$data", stream.getParams());
		ctx.put("$flow", stream.getFiberFlow());
		ctx.put("$stream", stream.getContext());
		return ctx;
	}

	/**
	 * Keeps running doTask while resetRunning allows. Errors other than cancellation are saved to
	 * the stream log and the loop goes on.
	 */
	private void doMainTask() {
		while (stream.getWorkArea().resetRunning()) {
			try {
				doTask();
			} catch(Throwable error) {
				handleUnexpectedError(error);
			}
		}
	}

	private void handleUnexpectedError(Throwable error) {
		if (error instanceof TaskCancelException) {
			throw (TaskCancelException)error;
		}
		Util.saveErrorLog(stream, error);
	}

	/**
	 * Loops until the current-thread count drops to 1 or below, so dispose does not run while
	 * sub-task threads still hold tasks.
	 */
	private void waitForSubTasks() {
		while (stream.getWorkArea().getCurrentThreads() > 1) {
			D.sleep(20);
		}
	}

	/**
	 * Only on reruns (execute count above 1) are this stream's earlier log rows deleted. The
	 * connection is closed even if the delete fails.
	 */
	private void tryDeleteLogs() {
		if (D.i(stream.getExecuteCount()) > 1) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				String sql = "DELETE FROM t_iscx_data_stream_log WHERE fdata_stream=?";
				DbUtil.executeUpdate(cn, sql, D.asList(id), D.asList(Types.BIGINT));
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	/**
	 * State is persisted even when dispose throws.
	 */
	private void updateStateAndDisposeTask() {
		try {
			stream.getWorkArea().dispose();
		} finally {
			DataStreamState.update(stream);
		}
	}

	/**
	 * start_time is set before the DataStream is built, because the stream's context reads it from
	 * this job as start_time.
	 */
	private boolean setRunning() {
		boolean running;
		if (running = DataStreamState.setRunning(id)) {
			start_time = new Timestamp(System.currentTimeMillis());
			try {
				DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
				stream = new DataStream(info, this);
			} catch (Throwable e) {
				// The row is already R; F lets the stream be started again or cancelled.
				DataStreamState.setFailed(id);
				throw e;
			}
			stream.getWorkArea().setRunning();
		}
		return running;
	}

	/**
	 * Each dequeued task is released even when it throws. A dequeue resets nullCount, and the loop
	 * ends after six rounds in a row that find no task.
	 */
	private void doTask() {
		threadCount.incrementAndGet();
		try {
			WorkArea workArea = stream.getWorkArea();
			// 连续多次取不到任务时结束
			int nullCount = 0;
			while (true) {
				DataTask task = null;
				while ((task = workArea.dequeue()) != null) {
					try {
						nullCount = 0;
						task.run();
					} finally {
						workArea.release(task);
					}
				}
				if (++nullCount > 5) {
					break;
				}
				D.sleep(1);
			}
		} finally {
			threadCount.decrementAndGet();
		}
	}

	/**
	 * Signal tasks are captured on the calling thread and registered again inside the worker
	 * thread. The work area's thread count is decremented in the outer finally, even if
	 * registration or doTask fails.
	 */
	void startSubTaskThread() {
		List<String> tasks =  SignalManager.currentTasks();
		DataCopyRunner.submitDataStreamTask(new Task() {
			private String id = UUID.randomUUID().toString();
			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					SignalManager.registerOnSubTaskBegin(tasks);
					try {
						doTask();
					}finally {
						SignalManager.unregisterOnSubTaskEnd();
					}
				} finally {
					stream.getWorkArea().decCurrentThreads();
				}
			}
		});
	}

	/**
	 * Number of threads inside doTask right now, both the main thread and sub-task threads; shown
	 * in the realtime progress text.
	 */
	private AtomicInteger threadCount = new AtomicInteger(0);
}
