// Stand-in for the base platform's JobInfo: a job the engine keeps, as its type, title and parameter, until it has run.
package kd.isc.iscb.platform.core.job;

import java.util.concurrent.ScheduledFuture;

import kd.bos.context.RequestContext;

public class JobInfo {
	final long id;
	final String type;
	final String title;
	final String param;
	final long ownerId;
	final long mutex;
	/** The context of the submitting thread, and the user the job runs for (null: that context's). */
	final RequestContext context;
	final String user;
	long time;
	boolean due;
	boolean running;
	ScheduledFuture<?> timer;

	JobInfo(long id, Job job, long time, RequestContext context, String user) {
		this.id = id;
		this.type = job.getFactory().getType();
		this.title = job.getTitle();
		this.param = job.getParam();
		this.ownerId = job.getOwnerId();
		this.mutex = job.getMutex();
		this.time = time;
		this.context = context;
		this.user = user;
	}

	public long getId() {
		return id;
	}
}
