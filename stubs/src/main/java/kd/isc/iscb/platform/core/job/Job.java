// Stand-in for the base platform's Job: work that the job engine keeps by its factory type, title and parameter, and runs.
package kd.isc.iscb.platform.core.job;

import java.util.Date;

public interface Job {
	/** The factory that restores the job from its title and parameter, and cancels it. */
	JobFactory getFactory();

	long getOwnerId();

	String getParam();

	String getTitle();

	void run();

	default String getJobSummary() {
		return "";
	}

	/**
	 * Jobs of one mutex never run at the same time; 0 is no mutex.
	 */
	default long getMutex() {
		return 0L;
	}

	/** The progress of the running job, or null when it tells none. */
	default Job.Progress getRealtimeProgress() {
		return null;
	}

	default Date getStartTime() {
		return null;
	}

	default boolean isLightTask() {
		return false;
	}

	public class Progress {
		private final int total;
		private final int done;
		private final String description;

		public Progress(int total, int done, String description) {
			this.total = total;
			this.done = done;
			this.description = description;
		}

		@Override
		public String toString() {
			return done + "/" + total + " " + description;
		}
	}
}
