// Stand-in for the base platform's AbstractCronJob (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.job;

public abstract class AbstractCronJob implements Job {
	public AbstractCronJob(String text, long id, long id2) {
		throw new UnsupportedOperationException();
	}

	public Object getCount() {
		throw new UnsupportedOperationException();
	}

	public Object getExpireTime() {
		throw new UnsupportedOperationException();
	}

	public Object getSchedule() {
		throw new UnsupportedOperationException();
	}

	public long getJobMutex() {
		throw new UnsupportedOperationException();
	}
}
