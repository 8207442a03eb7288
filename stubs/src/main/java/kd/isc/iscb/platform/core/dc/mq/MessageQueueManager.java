// Stand-in for the base platform's MessageQueueManager (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.mq;

public class MessageQueueManager {
	public static MessageQueueServer get(long id) {
		throw new UnsupportedOperationException();
	}
}
