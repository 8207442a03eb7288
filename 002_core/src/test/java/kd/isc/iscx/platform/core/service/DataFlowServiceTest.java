/*
 * Drives the data-flow service against a four-node flow built once: an API event, a field mapping
 * whose code column passes through the Java rule Gate, an always-true filter and an end node. Gate
 * lets the test pause a stream inside a record: it counts down ENTERED, then blocks on RELEASED
 * for up to ten seconds. The termination test relies on that pause to see state R, request
 * termination, release the record and wait for state X.
 */
package kd.isc.iscx.platform.core.service;

import static kd.isc.iscx.platform.core.res.LinkedDatabase.model;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.ref;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.resource;
import static kd.isc.iscx.platform.core.res.LinkedDatabase.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.vc.JavaValueConversionRule;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.StreamFixture;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 * C6 and C8: the data-flow service starts a trigger by its number (behind the licence), reads a
 * stream's state and terminates a running stream, whose fiber in flight stops at its next node.
 */
class DataFlowServiceTest {
	/**
	 * Both latches count from one and are never reset, so once opened they stay open for later
	 * records and tests.
	 */
	static final CountDownLatch ENTERED = new CountDownLatch(1);
	static final CountDownLatch RELEASED = new CountDownLatch(1);

	/** A Java rule that holds the first record until the test lets it go. */
	public static class Gate extends JavaValueConversionRule {
		@Override
		public Object cast(String value, ConnectionWrapper src, ConnectionWrapper tar) {
			ENTERED.countDown();
			try {
				// The timed wait bounds the hold at ten seconds, so a test that never releases the
				// gate cannot block the stream forever.
				RELEASED.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it; the value is
				// returned unchanged either way.
				Thread.currentThread().interrupt();
			}
			return value;
		}
	}

	private static long defineId;

	@BeforeAll
	static void flow() {
		StoreFixture.login();
		long db = Connector.get(LinkedDatabase.connector("svc_db")).getId();
		long in = model("DataModel.Struct", "SVC_IN", "code:string");
		long out = model("DataModel.Struct", "SVC_OUT", "code:string");
		long event = resource("EventModel.API", "SVC_API", row("data_model", ref(in)));
		long gate = resource("ValueConvert.JavaRule", "SVC_GATE", row("input", ref(in), "output", ref(out), "src_field", "code", "tar_field", "code",
				"class_name", Gate.class.getName()));
		long mapping = resource("DataMapping.FieldMapping", "SVC_MAP", row("input", ref(in), "output", ref(out),
				"mapping_entries", List.of(row("tar_column", "code", "src_column", "code", "vc_rule", ref(gate)))));
		long filter = resource("DataWeaver.DataFilter", "SVC_PASS", row("data_model", ref(out), "script_tag", "true"));
		// The connector is bound under the name db, which node 2 uses as both source and target.
		defineId = DataFlowFixture.define("SVC_T", event, new Object[] { "db", db }, Map.of(), DataFlowFixture.node("1", event),
				DataFlowFixture.node("2", mapping, "$src", "db", "$tar", "db"), DataFlowFixture.node("3", filter), DataFlowFixture.node("4", null));
	}

	@Test
	void startingABatchIsRefusedByTheLicenceAndAnUnknownTriggerByItsNumber() {
		IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();
		// startX with a batch is refused by the licence check with the ISC business error code.
		KDBizException refused = assertThrows(KDBizException.class, () -> service.startX("SVC_T", List.of(Map.of("code", "A"))));
		assertEquals("ISC_BIZ_EXCEPTION", refused.getErrorCode().getCode());
		assertTrue(refused.getMessage().contains("许可"), refused.getMessage());
		// An unknown trigger number is refused with a message that names it.
		KDBizException unknown = assertThrows(KDBizException.class, () -> service.start("SVC_NONE", Map.of()));
		assertTrue(unknown.getMessage().contains("SVC_NONE"), unknown.getMessage());
	}

	@Test
	void aTerminatedStreamStopsItsFiberInFlightAndEndsInX() throws InterruptedException {
		IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();
		long stream = StreamFixture.stream(defineId, "EventModel.API", List.of(Map.of("code", "A"), Map.of("code", "B"), Map.of("code", "C")));
		// Submitted straight to JobEngine, since starting through the service is refused by the
		// licence, as the test above shows.
		JobEngine.submit(new DataStreamJob(stream, "svc", 0, false));
		assertTrue(ENTERED.await(10, TimeUnit.SECONDS));
		// Once Gate has been entered the stream is running, so its state must read R.
		assertEquals("R", service.getState(stream).get("state"));

		// Termination is requested while the first record is still held, and only then is the gate
		// opened, so that record reaches its next node after the request.
		service.tryTerminate(stream);
		RELEASED.countDown();
		StreamFixture.await(() -> "X".equals(service.getState(stream).get("state")), "the stream was never terminated");
		Map<String, Object> state = service.getState(stream);
		// Of three records none succeeded, and one, the fiber in flight, is counted as terminated.
		assertEquals(3, state.get("total"));
		assertEquals(0, state.get("success"));
		assertEquals(1, state.get("terminated"));
	}
}
