/*
 * Defines a notification resource. The constructor loads the data model from the object cache by
 * its id and parses the header and content templates. It also reads a fixed list of platform user
 * ids, a fixed list of phone numbers and two scripts that can add recipients at run time. A flow
 * node gets a NoticeSendApplication, and send lets other code notify with a chosen type; both
 * paths end in NoticeSendApplication.sendNotice, which reads everything through the getters. No
 * connectors are required, and the same data model serves as input and output.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

// #property.external_user_list #property.header #property.content #property.ierp_user_expr #property.ierp_user_json #property.data_model
public final class NoticeSend extends Resource implements DataHandler {

    /**
     * The chosen name becomes the platform message type; the flow node path always uses message.
     */
    public static enum NoticeType {
        message, warning;
    }

    /**
     * Looked up by the "id" under the "data_model" detail and cast to AbstractDataModel, so the
     * cached resource must be a data model.
     */
    private AbstractDataModel data_model;

    private List<Long> ierp_user_list;
    private Script ierp_user_expr;
    private List<String> external_user_list;
    private Script external_user_expr;

    private Format header;
    private Format content;

    protected NoticeSend(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        Object input = ResourceUtil.getValue(details, "data_model", "id");
        data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input));
        header = Format.parse(D.s(details.get("header")), new HashMap<>());
        content = Format.parse(D.s(details.get("content")), new HashMap<>());

        ierp_user_list = parseIerpUserList(details);
        // The script's result may be a list, a single value or null; NoticeSendApplication appends
        // list items or the single value to the fixed user ids.
        ierp_user_expr = Script.compileSimpleScript(D.s(details.get("ierp_user_expr")));
        external_user_list = parseExternalUserList(details);
        external_user_expr = Script.compileSimpleScript(D.s(details.get("external_user_expr")));
    }

    private List<String> parseExternalUserList(Map<String, Object> details) {
        // The text is a semicolon-separated list of comma-separated entries, and only the second
        // field of each is kept: "x,1;y,2" yields ["1","2"].
        String external_user_list = D.s(details.get("external_user_list"));
        if (external_user_list != null) {
            List<String> mobiles = new ArrayList<String>();
            for (String p : external_user_list.split(";")) {
                // Entries with no comma, whose comma comes first, or with nothing after it, are
                // skipped. Text after a second comma is dropped.
                if (p != null && p.indexOf(',') > 0) {
                    String[] item = p.split(",");
                    if (item.length > 1) {
                        mobiles.add(item[1]);
                    }
                }
            }
            // Both parsed lists are unmodifiable, so NoticeSendApplication copies them before
            // adding script results.
            return Collections.unmodifiableList(mobiles);
        }
        return Collections.emptyList();
    }

    private List<Long> parseIerpUserList(Map<String, Object> details) {
        // ierp_user_json must be a list of maps; each map's "key" value, turned into a long,
        // becomes one user id, e.g. [{key=5}] gives [5].
        List<Map<String, Object>> users = (List<Map<String, Object>>) details.get("ierp_user_json");
        if (users != null) {
            List<Long> userIds = new ArrayList<Long>(users.size());
            for (Map<String, Object> u : users) {
                userIds.add(D.l(u.get("key")));
            }
            return Collections.unmodifiableList(userIds);
        }
        return Collections.emptyList();
    }

    public static class NoticeSendParser extends ResourceType {

        public NoticeSendParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new NoticeSend(id, number, name, this, details);
        }
    }

    public Format getContent() {
        return content;
    }

    public Format getHeader() {
        return header;
    }

    public AbstractDataModel getDataModel() {
        return data_model;
    }

    public Script getExternalUserExpr() {
        return external_user_expr;
    }

    public List<String> getExternalUserList() {
        return external_user_list;
    }

    public Script getIerpUserExpr() {
        return ierp_user_expr;
    }

    public List<Long> getIerpUserList() {
        return ierp_user_list;
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        // One application per node; the connectors and the batch flag are not used.
        node.biz(new NoticeSendApplication(this));
    }

    @Override
    public boolean isFiberTerminal() {
        return false;
    }

    @Override
    public List<SystemInfo> requiredConnectors() {
        return Collections.emptyList();
    }

    @Override
    public AbstractDataModel getInput() {
        return data_model;
    }

    @Override
    public AbstractDataModel getOutput() {
        return data_model;
    }

    /**
     * 发送消息
     * 
     * @param ctx
     * @param type
     */
    public void send(Map<String, Object> ctx, NoticeSend.NoticeType type) {
        // Uses the type and context the caller supplies; unlike the node path, no "$data" entry is
        // added here.
        NoticeSendApplication.sendNotice(this, ctx, type);
    }
}
