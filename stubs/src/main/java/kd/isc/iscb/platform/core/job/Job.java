// Stand-in for the base platform's Job (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.job;

import java.util.Date;

public interface Job {
	default JobFactory getFactory() {
		throw new UnsupportedOperationException();
	}

	default String getJobSummary() {
		throw new UnsupportedOperationException();
	}

	default long getMutex() {
		throw new UnsupportedOperationException();
	}

	default long getOwnerId() {
		throw new UnsupportedOperationException();
	}

	default String getParam() {
		throw new UnsupportedOperationException();
	}

	default Job.Progress getRealtimeProgress() {
		throw new UnsupportedOperationException();
	}

	default Date getStartTime() {
		throw new UnsupportedOperationException();
	}

	default String getTitle() {
		throw new UnsupportedOperationException();
	}

	default boolean isLightTask() {
		throw new UnsupportedOperationException();
	}

	default void run() {
	}

	public class Progress {
		public Progress(int number, int number2, String text) {
			throw new UnsupportedOperationException();
		}
	}
}
