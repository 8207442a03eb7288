// Replacement for the base platform's MQueueWriter: publishes records on the topic of the consumer's publisher queue (its number, on the MQ server of its group, in its charset), as JSON, one object each or arrays of the batch size.
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class MQueueWriter {
	private final MessageQueueServer server;
	private final String topic;
	private final Charset charset;
	private final int batchSize;
	private final List<Map<String, Object>> buffer = new ArrayList<>();

	public MQueueWriter(DataCopyConsumer consumer) {
		DynamicObject queue = consumer.getPublisherQueue();
		this.server = MessageQueueManager.get(queue.getLong("group_id"));
		this.topic = queue.getString("number");
		String cs = D.s(queue.get("charset"));
		this.charset = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
		this.batchSize = Math.max(1, consumer.getBatchSize());
	}

	/**
	 * Publishes once the batch is full.
	 */
	public void write(Map<String, Object> data) {
		buffer.add(data);
		if (buffer.size() >= batchSize) {
			flush();
		}
	}

	/**
	 * Publishes what is left.
	 */
	public void close() {
		if (!buffer.isEmpty()) {
			flush();
		}
	}

	private void flush() {
		Object message = batchSize == 1 ? buffer.get(0) : new ArrayList<>(buffer);
		server.publish(topic, Json.toString(message).getBytes(charset));
		buffer.clear();
	}
}
