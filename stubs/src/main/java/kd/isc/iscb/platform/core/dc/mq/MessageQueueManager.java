// Replacement for the base platform's MessageQueueManager: the MQ servers of this process, one for each isc_mq_server row, made at first use.
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageQueueManager {
	private static final Map<Long, MessageQueueServer> SERVERS = new ConcurrentHashMap<>();

	/**
	 * An id with no isc_mq_server row fails as a missing row does.
	 */
	public static MessageQueueServer get(long id) {
		return SERVERS.computeIfAbsent(id, k -> {
			BusinessDataServiceHelper.loadSingle(k, "isc_mq_server", "id");
			return new MessageQueueServer(k);
		});
	}
}
