// Replacement for the base platform's job engine: jobs run on an executor of this process, each as the user it is submitted for, restored through the job factories found by java.util.ServiceLoader.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

/**
 * A job is kept as its factory type, title and parameter, and restored by the factory when its time
 * comes. A due job waits while another job of its mutex runs. A cron job is kept after it runs, for
 * the next time of its schedule. A job runs with the request context of the thread that submitted
 * it, or of the user it is submitted for (submitX); a failure is logged.
 */
public class JobEngine {
	private static final Log logger = LogFactory.getLog(JobEngine.class);

	private static final AtomicLong IDS = new AtomicLong();
	private static final Map<String, JobFactory> FACTORIES = new LinkedHashMap<>();
	private static final Map<Long, JobInfo> JOBS = new LinkedHashMap<>();
	private static final Set<Long> BUSY_MUTEXES = new HashSet<>();

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemon("iscb-job-timer"));
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemon("iscb-job"));

	static {
		for (JobFactory factory : ServiceLoader.load(JobFactory.class)) {
			FACTORIES.put(factory.getType(), factory);
		}
	}

	public static long submit(Job job) {
		return submit(job, System.currentTimeMillis(), null);
	}

	public static long[] submit(Job[] jobs) {
		long[] ids = new long[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			ids[i] = submit(jobs[i]);
		}
		return ids;
	}

	public static void submit(Job job, Timestamp time) {
		submit(job, time.getTime(), null);
	}

	/**
	 * Runs the job at the time for the user of the id, in the tenant of the submitting thread.
	 */
	public static long submitX(Job job, Timestamp time, long userId) {
		return submit(job, time.getTime(), D.s(userId));
	}

	/** Runs a job that waits for its time now. */
	public static synchronized void startImmediately(long jobId) {
		JobInfo info = JOBS.get(jobId);
		if (info != null && !info.running) {
			info.time = System.currentTimeMillis();
			arm(info);
		}
	}

	/**
	 * Drops a job that has not started and lets its factory cancel it; a running job gets the cancel
	 * signal of its owner id.
	 */
	public static void cancel(long jobId) {
		JobInfo info;
		synchronized (JobEngine.class) {
			info = JOBS.get(jobId);
			if (info == null) {
				return;
			} else if (info.running) {
				SignalManager.sendCancelSignal(D.s(info.ownerId));
				return;
			}
			drop(info);
		}
		factory(info.type).cancel(info.ownerId);
	}

	public static synchronized List<JobInfo> getJobsWithOwnerId(long ownerId) {
		List<JobInfo> jobs = new ArrayList<>();
		for (JobInfo info : JOBS.values()) {
			if (info.ownerId == ownerId) {
				jobs.add(info);
			}
		}
		return jobs;
	}

	/** Whether a job of the owner runs, or is due and waits for its mutex. */
	public static synchronized boolean existsRunningJobWithOwnerId(long ownerId) {
		for (JobInfo info : JOBS.values()) {
			if (info.ownerId == ownerId && (info.running || info.due)) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void dropNoRunningJobByOwnerId(long ownerId) {
		for (JobInfo info : getJobsWithOwnerId(ownerId)) {
			if (!info.running) {
				drop(info);
			}
		}
	}

	private static long submit(Job job, long time, String user) {
		JobInfo info = new JobInfo(IDS.incrementAndGet(), job, time, RequestContext.get(), user);
		factory(info.type);
		synchronized (JobEngine.class) {
			JOBS.put(info.id, info);
			arm(info);
		}
		return info.id;
	}

	private static JobFactory factory(String type) {
		JobFactory factory = FACTORIES.get(type);
		if (factory == null) {
			throw new IllegalStateException("no job factory of type " + type + " in META-INF/services");
		}
		return factory;
	}

	private static void arm(JobInfo info) {
		if (info.timer != null) {
			info.timer.cancel(false);
		}
		long delay = Math.max(0, info.time - System.currentTimeMillis());
		info.timer = TIMER.schedule(() -> due(info), delay, TimeUnit.MILLISECONDS);
	}

	private static void drop(JobInfo info) {
		JOBS.remove(info.id);
		info.timer.cancel(false);
	}

	private static synchronized void due(JobInfo info) {
		if (JOBS.get(info.id) == info && !info.running) {
			info.due = true;
			startDueJobs();
		}
	}

	/** Starts the due jobs whose mutex is free, in the order they were submitted. */
	private static void startDueJobs() {
		for (JobInfo info : JOBS.values()) {
			if (info.due && !info.running && (info.mutex == 0 || !BUSY_MUTEXES.contains(info.mutex))) {
				if (info.mutex != 0) {
					BUSY_MUTEXES.add(info.mutex);
				}
				info.running = true;
				WORKERS.execute(() -> run(info));
			}
		}
	}

	private static void run(JobInfo info) {
		Job job = null;
		try {
			ContextUtil.restoreAndGetContext(info.context, info.user);
			job = factory(info.type).restore(info.title, info.param);
			job.run();
		} catch (Throwable e) {
			logger.warn("job " + info.id + " (" + info.title + ") failed", e);
		} finally {
			RequestContext.set(null);
			finished(info, job);
		}
	}

	private static synchronized void finished(JobInfo info, Job job) {
		BUSY_MUTEXES.remove(info.mutex);
		info.running = false;
		info.due = false;
		Date next = job instanceof AbstractCronJob ? ((AbstractCronJob) job).getNextFireTime(new Date()) : null;
		if (next != null && JOBS.get(info.id) == info) {
			info.time = next.getTime();
			arm(info);
		} else {
			JOBS.remove(info.id);
		}
		startDueJobs();
	}

	private static ThreadFactory daemon(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}
}
