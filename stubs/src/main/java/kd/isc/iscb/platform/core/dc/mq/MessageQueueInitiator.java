// Stand-in for the base platform's MessageQueueInitiator (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.mq;

public class MessageQueueInitiator {
	public static void resetListeners(Long longValue) {
		throw new UnsupportedOperationException();
	}
}
