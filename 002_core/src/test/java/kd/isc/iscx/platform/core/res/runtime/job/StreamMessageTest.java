/*
 * Runs a two-record data flow triggered through an API event and checks what it emits around its
 * stream: a start and an end message on an MQ topic, and a notice sent once the stream succeeds.
 * The test subscribes to the topic before running the flow, so both messages land in one queue in
 * the order they are published. The notice is then found in msg_message by the title its header
 * template renders.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;

/** C22 and C21: a stream tells the flow's MQ topics when it starts and ends, and sends the flow's success notice. */
class StreamMessageTest {

	@Test
	void aStreamPublishesItsStartAndEndAndSendsItsSuccessNotice() throws InterruptedException {
		StoreFixture.login();
		long server = DataFlowFixture.save("isc_mq_server", "MQS_EVENTS", Map.of());
		long topic = DataFlowFixture.save("isc_mq_subscriber", "FLOW_EVENTS", Map.of("group", server));
		BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<>();
		// Each message body is decoded as UTF-8 JSON into a map before it is queued, so the checks
		// below read fields by key.
		MessageQueueManager.get(server).subscribe("FLOW_EVENTS", m -> messages.add(Json.toObject(new String(m, StandardCharsets.UTF_8))));

		long model = LinkedDatabase.model("DataModel.Struct", "EV_ROW", "code:string");
		long event = LinkedDatabase.resource("EventModel.API", "EV_API", Map.of("data_model", LinkedDatabase.ref(model)));
		// The header and content are templates over the stream's fields; with stream number N and
		// two records they render as "N done" and "2 records".
		long notice = LinkedDatabase.resource("DataLoad.NoticeSend", "EV_DONE", Map.of("data_model", LinkedDatabase.ref(model),
				"header", "#{$stream.stream_number} done", "content", "#{$stream.total} records", "ierp_user_json", List.of(Map.of("key", 1L))));
		// One topic serves as both start and end topic, so both messages arrive on the single
		// subscription above.
		long defineId = DataFlowFixture.define("EV_T", event, new Object[0],
				Map.of("start_mq_topic", topic, "end_mq_topic", topic, "success_notice", notice),
				DataFlowFixture.node("1", event), DataFlowFixture.node("2", null));

		Map<String, Object> state = DataFlowFixture.run(defineId, "EventModel.API", List.of(Map.of("code", "A"), Map.of("code", "B")));
		assertEquals("S", state.get("state"));

		// Each poll blocks for up to ten seconds; the first message taken must be the start and
		// the second the end.
		Map<String, Object> start = messages.poll(10, TimeUnit.SECONDS);
		Map<String, Object> end = messages.poll(10, TimeUnit.SECONDS);
		assertNotNull(end);
		assertEquals("IscxDataFlowEventStart", start.get("type"));
		assertEquals("IscxDataFlowEventEnd", end.get("type"));
		assertEquals(state.get("id"), end.get("stream_id"));
		assertEquals("S", end.get("state"));
		assertEquals(2, end.get("total"));

		DynamicObject sent = QueryServiceHelper.queryOne("msg_message", "type,title,content,receivers",
				new QFilter[] { new QFilter("title", "=", state.get("number") + " done") });
		assertEquals("message", sent.getString("type"));
		assertEquals("2 records", sent.getString("content"));
		// The receiver list holds the key of the one user in ierp_user_json, so it reads "1".
		assertEquals("1", sent.getString("receivers"));
	}
}
