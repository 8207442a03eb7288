// Replacement for the base platform's MessageQueueInitiator: subscribes the enabled isc_mq_subscriber rows of an MQ server to their topics (the subscriber's number).
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class MessageQueueInitiator {
	private static final Map<Long, List<Consumer<byte[]>>> LISTENERS = new HashMap<>();

	/**
	 * Drops the server's subscriber listeners and subscribes those enabled now.
	 */
	public static synchronized void resetListeners(Long serverId) {
		MessageQueueServer server = MessageQueueManager.get(serverId);
		for (Consumer<byte[]> listener : LISTENERS.getOrDefault(serverId, Collections.emptyList())) {
			server.unsubscribe(listener);
		}
		List<Consumer<byte[]>> listeners = new ArrayList<>();
		DynamicObject[] subscribers = BusinessDataServiceHelper.load("isc_mq_subscriber", "id,number,charset,parse_script_tag",
				new QFilter[] { new QFilter("group", "=", serverId), new QFilter("enable", "=", true) });
		for (DynamicObject subscriber : subscribers) {
			Consumer<byte[]> listener = new SubscriberListener(subscriber);
			server.subscribe(subscriber.getString("number"), listener);
			listeners.add(listener);
		}
		LISTENERS.put(serverId, listeners);
	}

	/**
	 * Decodes a message with the subscriber's charset (UTF-8 when none), parses it with the
	 * subscriber's parse script ($data is the text; JSON when there is no script) and routes the
	 * record, or each record of a list, to the data flows bound to the subscriber.
	 */
	private static final class SubscriberListener implements Consumer<byte[]> {
		private final long id;
		private final Charset charset;
		private final Script script;

		SubscriberListener(DynamicObject subscriber) {
			this.id = subscriber.getLong("id");
			String cs = D.s(subscriber.get("charset"));
			this.charset = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
			String text = D.s(subscriber.get("parse_script_tag"));
			this.script = text == null ? null : Script.compile(text);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void accept(byte[] message) {
			String text = new String(message, charset);
			Object data;
			if (script == null) {
				data = Json.toObject(text);
			} else {
				Map<String, Object> ctx = new HashMap<>(2);
				ctx.put("$data", text);
				data = script.eval(ctx);
			}
			List<Map<String, Object>> records = new ArrayList<>();
			if (data instanceof List) {
				records.addAll((List<Map<String, Object>>) data);
			} else if (data instanceof Map) {
				records.add((Map<String, Object>) data);
			}
			if (!records.isEmpty()) {
				DataFlowRouter.route(id, records);
			}
		}
	}
}
