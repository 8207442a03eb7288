/*
 * Keeps a thread-safe tally of a stream's fiber outcomes: total, completed, omitted, terminated
 * and failed. Each count is its own AtomicInteger, so concurrent increments from parallel fibers
 * are not lost. The counts are independent, and nothing here keeps completed plus omitted plus
 * terminated plus failed equal to total.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;

public class DataFiberCounter {

	private AtomicInteger total_count;

	private AtomicInteger completed_count;

	private AtomicInteger ommitted_count;

	private AtomicInteger terminated_count;

	private AtomicInteger failed_count;

	/**
	 * The constructor is package-private. The failed count always starts at 0, and the other four
	 * are seeded from the caller; the second argument seeds completed_count.
	 */
	DataFiberCounter(int total_count, int success_count, int terminated_count, int ommitted_count) {
		super();
		failed_count = new AtomicInteger(0);
		this.total_count = new AtomicInteger(total_count);
		this.completed_count = new AtomicInteger(success_count);
		this.terminated_count = new AtomicInteger(terminated_count);
		this.ommitted_count = new AtomicInteger(ommitted_count);
	}

	public void incTotalCount() {
		this.total_count.incrementAndGet();
	}

	public void incCompletedCount() {
		this.completed_count.incrementAndGet();
	}

	public void incTerminatedCount() {
		this.terminated_count.incrementAndGet();
	}

	public void incOmmittedCount() {
		this.ommitted_count.incrementAndGet();
	}

	public int getTerminatedCount() {
		return terminated_count.get();
	}

	public int getOmmittedCount() {
		return ommitted_count.get();
	}

	public int getTotalCount() {
		return total_count.get();
	}

	public int getCompletedCount() {
		return completed_count.get();
	}

	/**
	 * Adds a whole amount at once. For example, adding 10 to a total of 5 gives 15, and a negative
	 * argument lowers the total.
	 */
	public void incTotalCount(int totoal) {
		this.total_count.addAndGet(totoal);
	}

	public void incFailedCount() {
		this.failed_count.incrementAndGet();
	}

	public int getFailedCount() {
		return failed_count.get();
	}
}
