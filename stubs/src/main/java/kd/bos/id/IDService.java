// Stand-in for the host platform's id service: ids rising from the current time, unique in this process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
	private static final IDService INSTANCE = new IDService();

	private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 10);

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return last.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis() << 10));
	}
}
