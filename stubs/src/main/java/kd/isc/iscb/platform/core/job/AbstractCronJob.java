// Stand-in for the base platform's AbstractCronJob: a job that the engine runs again at each time of its cron schedule (quartz's CronExpression) until it expires.
package kd.isc.iscb.platform.core.job;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

public abstract class AbstractCronJob implements Job {
	private final String schedule;
	private final long count;
	private final long expireTime;

	public AbstractCronJob(String schedule, long count, long expireTime) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
	}

	public long getCount() {
		return count;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public String getSchedule() {
		return schedule;
	}

	public abstract long getJobMutex();

	@Override
	public long getMutex() {
		return getJobMutex();
	}

	/**
	 * The first time of the schedule after the given time, or null when there is none before the
	 * job expires.
	 */
	Date getNextFireTime(Date after) {
		try {
			Date next = new CronExpression(schedule).getNextValidTimeAfter(after);
			return next == null || next.getTime() > expireTime ? null : next;
		} catch (ParseException e) {
			throw new IllegalArgumentException(schedule + ": " + e.getMessage(), e);
		}
	}
}
