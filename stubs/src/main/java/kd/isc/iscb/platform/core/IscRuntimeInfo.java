// Stand-in for the base platform's runtime statistics of this server: counts what it is told.
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

public class IscRuntimeInfo {
	private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();

	private final AtomicLong streams = new AtomicLong();
	private final AtomicLong executions = new AtomicLong();
	private final AtomicLong failedExecutions = new AtomicLong();
	private final AtomicLong fibers = new AtomicLong();
	private final AtomicLong completedFibers = new AtomicLong();

	public static IscRuntimeInfo get() {
		return INSTANCE;
	}

	public void incDataFlowStreamCount() {
		streams.incrementAndGet();
	}

	public void incDataFlowExecuteTotalCount() {
		executions.incrementAndGet();
	}

	public void incDataFlowFiberCount() {
		fibers.incrementAndGet();
	}

	public void incDataFlowFiberCompleteCount() {
		completedFibers.incrementAndGet();
	}

	public void incDataFlowExecuteFailedCount() {
		failedExecutions.incrementAndGet();
	}

	@Override
	public String toString() {
		return "streams=" + streams + ", executions=" + executions + ", failed=" + failedExecutions + ", fibers=" + fibers + ", completed fibers="
				+ completedFibers;
	}
}
