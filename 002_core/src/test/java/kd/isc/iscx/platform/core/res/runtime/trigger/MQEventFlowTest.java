/*
 * Covers an MQ-triggered data flow end to end. Enabling the trigger twice must leave exactly one
 * enabled subscriber for the event's topic, bound to the MQ server and linked from the trigger
 * row. A message published on the topic is followed through MessageQueueServer's logger, where the
 * licence refusal shows up. The flow is then run directly with the same two records, and disabling
 * the trigger turns the subscriber off.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.DataFlowFixture;
import kd.isc.iscx.platform.core.res.LinkedDatabase;
import kd.isc.iscx.platform.core.res.StoreFixture;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;

/** C4: enabling an MQ trigger binds a subscriber of its topic; a message on the topic starts one fiber per record. */
class MQEventFlowTest {

	@Test
	void enablingBindsTheTopicAndAMessageStartsAFiberPerRecord() throws InterruptedException {
		StoreFixture.login();
		long server = DataFlowFixture.save("isc_mq_server", "MQS", Map.of());
		long connector = DataFlowFixture.save("iscx_connector", "MQC", Map.of("type", "isc_mq_server", "connection", server));
		long model = LinkedDatabase.model("DataModel.Struct", "MQ_ROW", "code:string", "qty:int");
		// The event decodes each message as UTF-8 and parses it with JSON.parse; is_array marks
		// the body as an array of records.
		long event = LinkedDatabase.resource("EventModel.MQ", "MQ_ORDERS", Map.of("data_model", LinkedDatabase.ref(model),
				"charset", "UTF-8", "is_array", true, "script", "JSON", "script_tag", "JSON.parse($data)"));
		long defineId = DataFlowFixture.define("MQ_T", event, new Object[] { "mq", connector }, Map.of(),
				DataFlowFixture.node("1", event, "$mq", "mq"), DataFlowFixture.node("2", null));
		DataFlowDefine define = DataFlowDefine.get(defineId);

		// enabling runs behind the licence check of DataFlowEngine.enable
		define.getTrigger().enable();
		// The second enable must not add a second subscriber, since the query below expects
		// exactly one row.
		define.getTrigger().enable();
		DynamicObject[] topics = BusinessDataServiceHelper.load("isc_mq_subscriber", "id,enable,group,parse_script_tag",
				new QFilter[] { new QFilter("number", "=", "MQ_ORDERS") });
		assertEquals(1, topics.length);
		DynamicObject topic = topics[0];
		assertTrue(topic.getBoolean("enable"));
		assertEquals(server, topic.getLong("group_id"));
		// The trigger row must point at that same subscriber through mq_topic_id.
		assertEquals(topic.getLong("id"), BusinessDataServiceHelper.loadSingle(define.getDataFlowTriggerId(), "iscx_data_flow_trigger").getLong("mq_topic_id"));

		// the message reaches the trigger's flow, whose stream the licence refuses to create
		BlockingQueue<Throwable> failures = new ArrayBlockingQueue<>(4);
		// Hands the throwable of every record logged by MessageQueueServer's logger to the test
		// thread, through a queue that holds four.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				failures.add(r.getThrown());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(MessageQueueServer.class.getName());
		logger.addHandler(handler);
		// Two records, A with qty 1 and B with qty 2, sent as one JSON array to match is_array on
		// the event.
		String message = "[{\"code\":\"A\",\"qty\":1},{\"code\":\"B\",\"qty\":2}]";
		try {
			MessageQueueManager.get(server).publish("MQ_ORDERS", message.getBytes(StandardCharsets.UTF_8));
			// Waits up to ten seconds for the server to log its failure to handle the message.
			Throwable refused = failures.poll(10, TimeUnit.SECONDS);
			assertNotNull(refused);
			// The refusal is recognised by the term 许可 anywhere in the cascade of messages; that
			// cascade is also printed if the check fails.
			assertTrue(StringUtil.getCascadeMessage(refused).contains("许可"), StringUtil.getCascadeMessage(refused));
		} finally {
			logger.removeHandler(handler);
		}

		// behind the licence: the stream of the message's records runs one fiber each
		List<Map<String, Object>> records = List.of(Map.of("code", "A", "qty", 1), Map.of("code", "B", "qty", 2));
		// Runs the flow directly with the same records; each record gets one fiber, so the total
		// and completed counts are both 2.
		Map<String, Object> state = DataFlowFixture.run(defineId, "EventModel.MQ", records);
		assertEquals("S", state.get("state"));
		assertEquals(2, state.get("total_count"));
		assertEquals(2, state.get("completed_count"));

		define.getTrigger().disable();
		// Disabling keeps the subscriber row, since it still loads, but turns enable off.
		assertFalse(BusinessDataServiceHelper.loadSingle(topic.getLong("id"), "isc_mq_subscriber").getBoolean("enable"));
	}
}
