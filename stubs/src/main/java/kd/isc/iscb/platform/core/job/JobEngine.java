// Stand-in for the base platform's JobEngine (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.List;

public class JobEngine {
	public static void dropNoRunningJobByOwnerId(long id) {
		throw new UnsupportedOperationException();
	}

	public static boolean existsRunningJobWithOwnerId(long id) {
		throw new UnsupportedOperationException();
	}

	public static List<JobInfo> getJobsWithOwnerId(long id) {
		throw new UnsupportedOperationException();
	}

	public static long submit(Job job) {
		throw new UnsupportedOperationException();
	}

	public static long[] submit(Job[] jobs) {
		throw new UnsupportedOperationException();
	}

	public static void submit(Job job, Timestamp timestamp) {
		throw new UnsupportedOperationException();
	}

	public static long submitX(Job job, Timestamp timestamp, long id) {
		throw new UnsupportedOperationException();
	}

	public static void startImmediately(long id) {
		throw new UnsupportedOperationException();
	}
}
