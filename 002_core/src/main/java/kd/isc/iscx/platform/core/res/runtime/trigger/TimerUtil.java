/*
 * Schedules and removes the background job that fires a data flow's timer, using the trigger id as
 * the job's owner id. enable calls disable first, so enabling again replaces a waiting job. It
 * then takes the next cron fire time after now and submits a DataFlowTimerJob for that time.
 * disable refuses while a job with that owner is running or waiting; otherwise it drops that
 * owner's jobs that are not running.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.quartz.CronExpression;

public class TimerUtil {
	
	public static void enable(String cron,long id,String title,long creator,long jobMutex) {
		// If a related job is running or waiting, this throws, and enable stops before anything
		// new is submitted.
		disable(id);

		Timestamp scheduledTime = getNextTimestamp(cron);
		//是定时器
		Job job = new DataFlowTimerJob(cron, 1L, id, title,4102329600000L, jobMutex);
		JobEngine.submitX(job, scheduledTime, creator);
	}

	private static Timestamp getNextTimestamp(String cron) {
		CronExpression cronEx = null;
		try {
			cronEx = new CronExpression(cron);
		} catch (ParseException e) {
			// A cron string that cannot be parsed reaches the caller as an IscBizException that
			// wraps the ParseException.
			throw new IscBizException(ResManager.loadKDString("cron表达式解析失败:","TimerUtil_2","isc-iscx-platform-core"), e);
		}
		Date date = new Date(System.currentTimeMillis());
		Date after = cronEx.getNextValidTimeAfter(date);
		return D.t(after.getTime());
	}

	public static void disable(long id) {
		if (JobEngine.existsRunningJobWithOwnerId(id)) {
			throw new IscBizException(String.format(ResManager.loadKDString("当前存在执行中或等待中的关联任务，请等待后台任务执行完成或撤销该任务后，进行启用/禁用操作。任务的ownerId是：%s",
				"TimerUtil_1","isc-iscx-platform-core"), id));
		}
		JobEngine.dropNoRunningJobByOwnerId(id);
	}

}
