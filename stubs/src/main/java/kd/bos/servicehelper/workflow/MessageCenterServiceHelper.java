// Stand-in for the host platform's MessageCenterServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
	public static void sendMessage(MessageInfo messageInfo) {
		throw new UnsupportedOperationException();
	}
}
