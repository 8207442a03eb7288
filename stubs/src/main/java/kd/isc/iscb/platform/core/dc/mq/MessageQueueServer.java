// Stand-in for the base platform's MessageQueueServer (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.mq;

public class MessageQueueServer {
}
