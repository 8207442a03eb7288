// Stand-in for the host platform's MessageServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.message;

import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceHelper {
	public static void sendShortMessage(ShortMessageInfo shortMessageInfo) {
		throw new UnsupportedOperationException();
	}
}
