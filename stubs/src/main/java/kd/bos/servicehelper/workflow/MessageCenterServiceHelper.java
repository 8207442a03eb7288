// Stand-in for the host platform's message center: keeps each message sent as a row of entity msg_message (channel "message_center"), where it can be read back.
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageCenterServiceHelper {
	/**
	 * The receivers are kept as the user ids joined by commas.
	 */
	public static void sendMessage(MessageInfo messageInfo) {
		DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
		msg.set("channel", "message_center");
		msg.set("type", messageInfo.getType());
		msg.set("tag", messageInfo.getTag());
		msg.set("title", messageInfo.getTitle());
		msg.set("content", messageInfo.getContent());
		msg.set("receivers", StringUtil.join(messageInfo.getUserIds(), ","));
		RequestContext ctx = RequestContext.get();
		msg.set("sender", ctx == null ? 0L : ctx.getCurrUserId());
		msg.set("sendtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { msg });
	}
}
