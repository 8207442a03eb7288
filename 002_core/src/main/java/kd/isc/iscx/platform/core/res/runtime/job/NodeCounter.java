/*
 * Tallies for one node: completed count, omitted count and elapsed milliseconds. Each is an atomic
 * value seeded from the constructor's totals, so concurrent tasks can add to them without locking.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NodeCounter {
	private AtomicInteger completed_count;
	private AtomicInteger ommited_count;
	private AtomicLong time_elapsed;

	public NodeCounter(int completed_count, int ommited_count, long time_elapsed) {
		this.completed_count = new AtomicInteger(completed_count);
		this.time_elapsed = new AtomicLong(time_elapsed);
		this.ommited_count = new AtomicInteger(ommited_count);
	}

	/**
	 * Adds a duration to the total; for example, starting at 100 and adding 40 and then 60 reads
	 * 200.
	 */
	public void add(long milliseconds) {
		this.time_elapsed.addAndGet(milliseconds);
	}

	public void incCompletedCount() {
		this.completed_count.incrementAndGet();
	}

	public void incOmmitedCount() {
		this.ommited_count.incrementAndGet();

	}

	public long getTimeElapsed() {
		return this.time_elapsed.get();
	}

	public int getCompletedCount() {
		return this.completed_count.get();
	}

	public int getOmmitedCount() {
		return this.ommited_count.get();
	}

}
