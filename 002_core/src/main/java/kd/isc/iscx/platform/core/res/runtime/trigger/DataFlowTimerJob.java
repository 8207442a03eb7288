/*
 * Cron job that runs a data flow by id on a schedule. Its state is saved as a JSON string by
 * getParam and rebuilt by DataFlowTimerJobFactory.restore, which reads the same keys.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

public class DataFlowTimerJob extends AbstractCronJob {

	/**
	 * Every job's getFactory returns this one shared factory instance.
	 */
	public static final JobFactory FACTORY = new DataFlowTimerJobFactory();

	private long id;
	private String title;
	private long jobMutex;

	public DataFlowTimerJob(String schedule, long count, long id, String title, long expireTime, long jobMutex) {
		super(schedule, count, expireTime);
		this.id = id;
		this.title = title;
		this.jobMutex = jobMutex;
	}

	@Override
	public String getParam() {
		// These keys must match the ones read in DataFlowTimerJobFactory.restore; renaming one
		// breaks the restoring of saved jobs.
		Map<String, Object> param = new HashMap<String, Object>(5);
		param.put("id", id);
		param.put("schedule", this.getSchedule());
		param.put("title", this.title);
		param.put("count", this.getCount());
		param.put("expireTime", this.getExpireTime());
		param.put("jobMutex", this.jobMutex);
		return Json.toString(param);
	}

	@Override
	public long getJobMutex() {
		return this.jobMutex;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// Runs the same id that getOwnerId reports.
		DataFlowHelper.execute(this.id);
	}

	@Override
	public long getOwnerId() {
		return this.id;
	}
}
