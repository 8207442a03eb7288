package kd.isc.iscx.platform.core.res;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Json;

/**
 * What the stream tests share: the stream record that the licence-guarded start would write, and
 * a bounded wait for what another thread does.
 */
public final class StreamFixture {
	private StreamFixture() {
	}

	/** The record of a created stream of the definition, with the params (a map, or a list of records). */
	public static long stream(long defineId, String eventType, Object params) {
		Map<String, Object> stream = new LinkedHashMap<>();
		// The trigger is read from the definition row, so the definition must be saved before its
		// streams.
		stream.put("data_flow_trigger", BusinessDataServiceHelper.loadSingle(defineId, "iscx_data_flow_define").get("data_flow_trigger_id"));
		stream.put("data_flow_def", defineId);
		stream.put("event_type", eventType);
		stream.put("state", "C");
		// A stream that has not executed yet starts with an execute count of 0.
		stream.put("execute_count", 0);
		stream.put("creator", 1L);
		stream.put("params_tag", Json.toString(params));
		return DataFlowFixture.save("iscx_data_stream", "S" + defineId, stream);
	}

	public static DynamicObject load(long streamId) {
		return BusinessDataServiceHelper.loadSingle(streamId, "iscx_data_stream");
	}

	/** Waits at most ten seconds for the condition; fails with the message if it never holds. */
	public static void await(BooleanSupplier condition, String message) {
		// The condition is checked before the deadline, so it always runs at least once; it is
		// then polled every 20 ms.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(message);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before failing, so the runner still sees the
				// interruption.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}
}
