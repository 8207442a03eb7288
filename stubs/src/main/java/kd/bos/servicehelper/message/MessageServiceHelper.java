// Stand-in for the host platform's text-message service: sends nothing out; keeps each message with at least one phone as a row of entity msg_message (channel "sms"), where it can be read back.
package kd.bos.servicehelper.message;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageServiceHelper {
	/**
	 * The receivers are kept as the phone numbers joined by commas; with no phone nothing is sent.
	 */
	public static void sendShortMessage(ShortMessageInfo shortMessageInfo) {
		if (shortMessageInfo.getPhone() == null || shortMessageInfo.getPhone().isEmpty()) {
			return;
		}
		DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
		msg.set("channel", "sms");
		msg.set("content", shortMessageInfo.getMessage());
		msg.set("receivers", StringUtil.join(shortMessageInfo.getPhone(), ","));
		RequestContext ctx = RequestContext.get();
		msg.set("sender", ctx == null ? 0L : ctx.getCurrUserId());
		msg.set("sendtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { msg });
	}
}
