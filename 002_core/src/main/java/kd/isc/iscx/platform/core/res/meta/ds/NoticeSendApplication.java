/*
 * Sends the notifications that NoticeSend defines. For each record in a flow it builds a context
 * holding the record, read-only, under "$data" plus stream context entries. sendNotice then
 * renders the header and content from that context and merges the fixed recipient lists with the
 * script results. It sends one message-center message and one short message. The record is
 * returned unchanged, so data passes through the node, and sendNotice is static so NoticeSend.send
 * can reuse it with another type and context.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractDataApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

class NoticeSendApplication extends AbstractDataApplication {

    private NoticeSend res;

    NoticeSendApplication(NoticeSend res) {
        super(res);
        this.res = res;
    }

    /**
     * Nothing to compile: the templates and scripts are prepared when the resource is parsed.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    protected Map<String, Object> invoke(Execution e, Map<String, Object> data) {
        Map<String, Object> ctx = createContext(e, data);
        sendNotice(res, ctx, NoticeSend.NoticeType.message);
        return data;
    }

    public static void sendNotice(NoticeSend res, Map<String, Object> ctx, NoticeSend.NoticeType type) {
        String header = res.getHeader().translate(ctx);
        String content = res.getContent().translate(ctx);
        List<Long> ierpUsers = calcIerpUserList(res, ctx);
        List<String> mobile_phones = calcMobilePhones(res, ctx);
        sendIerpMessage(ierpUsers, header, content, type);
        sendMobileMessage(mobile_phones, header, content);
    }

    /**
     * 发送手机短信
     * 
     * @param mobile_phones
     * @param header
     * @param content
     */
    private static void sendMobileMessage(List<String> mobile_phones, String header, String content) {
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        // The text sent is the content, or the header when the content is empty, passed through
        // StringUtil.trim with a limit of 400.
        shortMessageInfo.setMessage(StringUtil.trim(content.length() == 0 ? header : content, 400));
        shortMessageInfo.setPhone(mobile_phones);
        MessageServiceHelper.sendShortMessage(shortMessageInfo);
    }

    private static List<String> calcMobilePhones(NoticeSend res, Map<String, Object> ctx) {
        // Starts from a copy because the fixed list is unmodifiable. A list result adds each item
        // as a string, a single non-null value adds one, and null adds nothing: fixed ["1"] plus
        // ["2","3"] gives ["1","2","3"].
        List<String> mobile_phones = new ArrayList<String>(res.getExternalUserList());
        Object users = res.getExternalUserExpr().eval(ctx);
        if (users instanceof List) {
            for (Object o : (List<?>) users) {
                mobile_phones.add(D.s(o));
            }
        } else if (users != null) {
            mobile_phones.add(D.s(users));
        }
        return mobile_phones;
    }

    /**
     * 发送iERP消息
     * 
     * @param ierpUsers
     * @param header
     * @param content
     * @param type
     */
    private static void sendIerpMessage(List<Long> ierpUsers, String header, String content, NoticeSend.NoticeType type) {
        // Nothing goes to the message center when neither the fixed list nor the script produced a
        // user id.
        if (!ierpUsers.isEmpty()) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType(type.name());
            messageInfo.setUserIds(ierpUsers);
            messageInfo.setTag(ResManager.loadKDString("集成云·数据流", "NoticeSendApplication_0", "isc-iscx-platform-core", new Object[0]));
            messageInfo.setTitle(header);
            messageInfo.setContent(content);
            // The content passed on is limited by StringUtil.trim to 1000, while the title is set
            // exactly as rendered.
            messageInfo.setContent(StringUtil.trim(content, 1000));
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    private static List<Long> calcIerpUserList(NoticeSend res, Map<String, Object> ctx) {
        // Merges the same way as the phone numbers, but each value is converted with D.l into a
        // user id.
        Object users = res.getIerpUserExpr().eval(ctx);
        List<Long> ierpUsers = new ArrayList<Long>(res.getIerpUserList());
        if (users instanceof List) {
            for (Object o : (List<?>) users) {
                ierpUsers.add(D.l(o));
            }
        } else if (users != null) {
            ierpUsers.add(D.l(users));
        }
        return ierpUsers;
    }

    private static Map<String, Object> createContext(Execution e, Map<String, Object> data) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        // The record is wrapped read-only, so templates and scripts cannot change the map that
        // invoke returns.
        ctx.put("$data", Collections.unmodifiableMap(data));
        DataTaskUtil.appendStreamContext(e, ctx);
        return ctx;
    }
}
