// Replacement for the base platform's MessageQueueServer: an MQ server (isc_mq_server) held in this process, whose topics hand each message to the listeners subscribed when it was published, in order, on the server's own thread.
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageQueueServer {
	private static final Log logger = LogFactory.getLog(MessageQueueServer.class);

	private final long id;
	private final Map<String, List<Consumer<byte[]>>> listeners = new HashMap<>();
	private final ExecutorService delivery;

	MessageQueueServer(long id) {
		this.id = id;
		this.delivery = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "mq-server-" + id);
			t.setDaemon(true);
			return t;
		});
	}

	public long getId() {
		return id;
	}

	/**
	 * Listeners run with the publisher's request context; one that fails is logged and the others
	 * still get the message.
	 */
	public void publish(String topic, byte[] message) {
		RequestContext ctx = RequestContext.get();
		List<Consumer<byte[]>> targets;
		synchronized (this) {
			targets = new ArrayList<>(listeners.getOrDefault(topic, new ArrayList<>()));
		}
		delivery.execute(() -> {
			RequestContext.set(ctx);
			for (Consumer<byte[]> listener : targets) {
				try {
					listener.accept(message);
				} catch (RuntimeException e) {
					logger.warn("MQ服务器" + id + "的主题" + topic + "的消息处理失败", e);
				}
			}
		});
	}

	public synchronized void subscribe(String topic, Consumer<byte[]> listener) {
		listeners.computeIfAbsent(topic, k -> new ArrayList<>()).add(listener);
	}

	public synchronized void unsubscribe(Consumer<byte[]> listener) {
		for (List<Consumer<byte[]>> list : listeners.values()) {
			list.remove(listener);
		}
	}
}
