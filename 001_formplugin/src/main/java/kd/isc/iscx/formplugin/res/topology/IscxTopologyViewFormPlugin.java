/*
 * Builds a read-only topology diagram for one resource and lets the user open the resources shown
 * in it. The diagram places upstream entries in a column on the left, the viewed resource as a
 * tall centre node, and downstream entries in a column on the right. Before binding, the form
 * loads a topology from its "type" and "id" parameters. It then lays out nodes and links with
 * fixed pixel constants, pushes the result to the "editor" custom control and caches it as JSON in
 * the page cache. Later custom events look up clicked node ids in that cached copy and open a
 * viewer, a trigger form or a nested topology tab.
 */
package kd.isc.iscx.formplugin.res.topology;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class IscxTopologyViewFormPlugin extends AbstractFormPlugin implements Const{
	
	private static final String BTNCANCEL = "btncancel";
	
    /**
     * Page-cache key for the serialized diagram definition; customEvent and openResourceDiagram
     * read node data back from it.
     */
    private static final String DEFINE_TOPOLOGY = "#" + "define";
    
    private static final String RESOURCE_ID = "resource_id";

    //节点之间空隙
    private static final int NODE_SPACE = 70;
    //节点高度
    private static final int NODE_HEIGHT_VALUE = 50;
    //上游流程X坐标
    private static final int UP_X_VALUE = 100;
    //下游流程X坐标
    private int DOWN_X_VALUE = 900;
    //上下游节点X方向的偏移距离
    private static final int SECTOR_OFFSET_VALUE = 0;
    //每个关联节点的高度增量与连线间距
    private static final int NODE_ADD_VALUE = 20;
    //普通节点宽度
    private static final int NODE_WIDTH = 200;
    //中心节点与上下游节点的水平间距
    private static final int BIG_NODE_WIDTH = 500;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        // The id is read for every operation, but only the resource-view operation uses it.
        long id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        // The operation key is matched exactly as spelled.
        if ("resouce_view".equals(op)) {
            ResourceEditorUtil.openResourceViewer1(id, this);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> define = loadDefine();
        setEditorData(this, define);
        // The definition is cached so later browser events, which only send a node id, can resolve
        // it to a type and resource id without querying the topology again.
        this.getPageCache().put(DEFINE_TOPOLOGY, Json.toString(define));
    }

    private Map<String, Object> loadDefine() {
        String type = D.s(this.getView().getFormShowParameter().getCustomParam("type"));
        long id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        IscxTopology topology = IscxTopologyEnum.get(type, id);
        Set<String> upStreamList = topology.getUpStreamSet();
        Set<String> downStreamList = topology.getDownStreamSet();
        Map<String, Object> define = new HashMap<>();
        //节点与连线总数，包含中心节点
        define.put("counts", buildCounts(upStreamList, downStreamList));
        //所有节点构建
        Map<String, Object> nodes = buildNodes(upStreamList, downStreamList);
        define.put("nodes", nodes);
        //所有链接线（流程关系）构建
        define.put("links", buildLinks(upStreamList, downStreamList, nodes));
        // "$tag" carries the node count (up + down + centre) as a string.
        define.put("$tag", String.valueOf(upStreamList.size() + downStreamList.size() + 1));
        return define;
    }

    private int buildCounts(Set<String> upStream, Set<String> downStream) {
        // Every upstream and downstream entry gets one node and one link, plus the centre node;
        // for example, up=2 and down=3 gives 6 nodes + 5 links = 11.
        int up = upStream.size();
        int down = downStream.size();
        //上下游节点数的两倍加中心节点
        return (up + down) * 2 + 1;
    }

    private Map<String, Object> buildNodes(Set<String> upStream, Set<String> downStream) {
        Map<String, Object> nodes = new HashMap<>();
        int up = upStream.size();
        int down = downStream.size();
        // Node ids run 1..up for upstream, up+1..up+down for downstream and up+down+1 for the
        // centre. DOWN_X_VALUE is recomputed here and must be set before calDownX reads it.
        int node_id = 1;
        //下游节点位于中心节点右侧
        DOWN_X_VALUE = calCenterX(up) + BIG_NODE_WIDTH + (down / 2) * SECTOR_OFFSET_VALUE;
        // The larger side is stacked from y=70 in 70-pixel steps by calMaxY, and the smaller side
        // is centred on the centre node by calMinY. When the counts are equal, calMinY falls back
        // to the same stacking. Node ids follow the iteration order of the sets.
        if (up >= down) {
            for (String key : upStream) {
                Map<String, Object> node = buildOneNode(node_id, key, calUpX(node_id, up), calMaxY(node_id), "up");
                nodes.put(String.valueOf(node_id), node);
                node_id++;
            }
            for (String key : downStream) {
                Map<String, Object> node = buildOneNode(node_id, key,
                        calDownX(node_id - up, down), calMinY(node_id - up, up, down), "down");
                nodes.put(String.valueOf(node_id), node);
                node_id++;
            }
        } else {
            for (String key : upStream) {
                Map<String, Object> node = buildOneNode(node_id, key,
                        calUpX(node_id, up), calMinY(node_id, down, up), "up");
                nodes.put(String.valueOf(node_id), node);
                node_id++;
            }
            for (String key : downStream) {
                Map<String, Object> node = buildOneNode(node_id, key,
                        calDownX(node_id - up, down), calMaxY(node_id - up), "down");
                nodes.put(String.valueOf(node_id), node);
                node_id++;
            }
        }
        // The centre node is added last so its id equals up + down + 1, which is the id buildLinks
        // uses as the link endpoint.
        nodes.put(String.valueOf(up + down + 1), buildCenterNode(up, down));
        return nodes;
    }

    private Map<String, Object> buildOneNode(int nodeId, String text, int x, int y, String direct) {
        Map<String, Object> node = new HashMap<>(6);
        node.put("id", nodeId);
        // Each entry is expected as "type,resourceId"; an entry without a comma makes split[1]
        // throw.
        String[] split = text.split(",");
        node.put("type", split[0]);
        node.put(RESOURCE_ID, split[1]);
        node.put("title", IscxTopologyEnum.buildName(D.l(split[1]), split[0]));
        // Peripheral nodes are always marked available; only the centre node's state is queried.
        node.put("state", "1");
        node.put("direct", direct);


        Map<String, Integer> coordinate = new HashMap<>(4);
        coordinate.put("x", x);
        coordinate.put("y", y);
        coordinate.put("height", NODE_HEIGHT_VALUE);
        coordinate.put("width", NODE_WIDTH);
        node.put("coordinate", coordinate);
        return node;
    }

    private Map<String, Object> buildLinks(Set<String> upStream, Set<String> downStream, Map<String, Object> nodes) {
        Map<String, Object> trans = new HashMap<>(4);
        int up = upStream.size();
        int down = downStream.size();
        //中心值位置
        int center = up + down + 1;
        //线编号起始
        int lineId = (up + down) + 2;
        // Upstream link ids start at up+down+2, right after the node ids. Each link goes from an
        // upstream node to the centre.
        for (int sourceId = 1; sourceId <= up; sourceId++, lineId++) {
            trans.put(String.valueOf(lineId), buildUpLink(lineId, sourceId, center, up, nodes));
        }
        // The centre id is passed in the sourceId slot and the downstream node id in the center
        // slot. Downstream links therefore run from the centre to node up+k.
        for (int k = 1; k <= down; k++, lineId++) {
            trans.put(String.valueOf(lineId), buildDownLink(lineId, center, k + up, down, up, nodes));
        }
        return trans;
    }

    private void setEditorData(AbstractFormPlugin form, Map<String, Object> define) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("editable", Boolean.FALSE);
        data.put("define", define);
        // Nodes are the plain maps built by buildNodes.
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> acts = buildActs(nodes);
        data.put("acts", acts);

        // The editor receives link states separately from the link geometry held in define.
        Map<String, Object> trans = buildTrans(define, nodes);
        data.put("trans", trans);

        data.put("meta.js", "topology.js");
        data.put("flow.js", "flow.js");

        ((CustomControl) (Object) form
                .getControl("editor")).setData(data);
    }

    private Map<String, Object> buildActs(Map<String, Object> nodes) {
        Map<String, Object> acts = new HashMap<>(nodes.size());
        for (Map.Entry<String, Object> node : nodes.entrySet()) {
            Map<String, Object> oneNode = (Map<String, Object>) node.getValue();
            String id = node.getKey();
            Map<String, Object> nodeValue = buildTips(oneNode);
            // Each act holds the tip map under the node id, plus a "state" entry with the same map
            // as pretty-printed JSON in which tabs are replaced by four spaces. Null values are
            // kept, so a missing name still appears.
            HashMap<String, Object> result = new HashMap<>(2);
            result.put(id, nodeValue);
            //节点提示信息的格式化JSON
            result.put("state", JSON.toJSONString(nodeValue, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
            acts.put(id, result);
        }
        return acts;
    }

    private Map<String, Object> buildTips(Map<String, Object> oneNode) {
        Map<String, Object> nodeValue = new HashMap<>();
        // getObjName returns null when no record matches the id.
        nodeValue.put(ResManager.loadKDString("名称", "IscxTopologyViewFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), getObjName(D.s(oneNode.get("type")), D.l(oneNode.get(RESOURCE_ID))));
        nodeValue.put(ResManager.loadKDString("类型", "IscxTopologyViewFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]), oneNode.get("type"));
        nodeValue.put(ResManager.loadKDString("资源ID", "IscxTopologyViewFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), oneNode.get(RESOURCE_ID));
        nodeValue.put(ResManager.loadKDString("状态", "IscxTopologyViewFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), getStateDesc(oneNode));
        nodeValue.put("direct", oneNode.get("direct"));
        return nodeValue;
    }

    private Map<String, Object> buildTrans(Map<String, Object> define,
                                           Map<String, Object> nodes) {
        Map<String, Object> links = (Map<String, Object>) define.get("links");
        Map<String, Object> trans = new HashMap<>(links.size());
        for (Map.Entry<String, Object> link : links.entrySet()) {
            Map<String, Object> oneLink = (Map<String, Object>) link.getValue();
            String target = D.s(oneLink.get("target"));
            String id = link.getKey();
            // Each link takes the state of its target node. Upstream links therefore carry the
            // centre's state, and downstream links carry "1".
            trans.put(id, D.x(((Map<String, Object>) nodes.get(target)).get("state")));
        }

        return trans;
    }

    private String getObjName(String type, long id) {
        // Triggers are looked up in their own entity; every other type is looked up in
        // iscx_resource.
        if (type.equals("iscx_data_flow_trigger")) {
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject obj = QueryServiceHelper.queryOne(type, "name", new QFilter[]{filter});
            return obj == null ? null : obj.getString("name");
        } else {
            QFilter filter = new QFilter("id", "=", id);
            DynamicObject obj = QueryServiceHelper.queryOne("iscx_resource", "name", new QFilter[]{filter});
            return obj == null ? null : obj.getString("name");
        }
    }

    private String getStateDesc(Map<String, Object> oneNode) {
        // Only "1" counts as available; any other value, including null, shows as disabled.
        return "1".equals(D.s(oneNode.get("state")))
                ? ResManager.loadKDString("可用", "IscxTopologyViewFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0])
                : ResManager.loadKDString("禁用", "IscxTopologyViewFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", BTNCANCEL});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The view closes only when the user confirms a message box whose callback id is "cancel".
        if (evt.getResult() != MessageBoxResult.Yes) return;
        if ("cancel".equals(evt.getCallBackId())) {
            this.getView().close();
        }

    }

    private Map<String, Object> buildCenterNode(int up, int down) {
        // The centre node describes the resource this form was opened for, taken from the same
        // parameters as loadDefine.
        String type = D.s(this.getView().getFormShowParameter().getCustomParam("type"));
        long id = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
        Map<String, Object> node = new HashMap<>(5);
        node.put("id", up + down + 1);
        node.put(RESOURCE_ID, id);
        node.put("title", IscxTopologyEnum.buildName(id, type));
        node.put("type", type);
        node.put("state", getState(type, id));
        node.put("direct", "center");

        Map<String, Integer> coordinate = new HashMap<>(4);
        coordinate.put("x", calCenterX(up));
        coordinate.put("y", calCenterY(up, down));
        coordinate.put("height", calCenterHeight(up, down));
        coordinate.put("width", NODE_WIDTH);
        node.put("coordinate", coordinate);
        return node;
    }

    private int calCenterX(int up) {
        // With SECTOR_OFFSET_VALUE at 0, calUpX returns 100, so the centre sits at x=600 and
        // downstream nodes sit at x=1100.
        return calUpX(1, up) + BIG_NODE_WIDTH;
    }

    private int calCenterHeight(int up, int down) {
        // The centre grows 20 pixels per link on its busier side; for example, max=3 gives 50 + 60
        // = 110, and max of 0 or 1 keeps the plain height of 50.
        return (Math.max(up, down) > 1) ? NODE_HEIGHT_VALUE + Math.max(up, down) * NODE_ADD_VALUE : NODE_HEIGHT_VALUE;
    }

    private int calCenterY(int up, int down) {
        // This centres the node against the stacked column. For max=3 the upstream nodes sit at
        // y=70, 140 and 210 (midpoints 95 to 235), so y = 280/2 - 30 = 110, and height 110 puts
        // the midpoint at 165.
        return Math.max(up, down) > 1 ? (Math.max(up, down) * NODE_SPACE + NODE_SPACE) / 2 - (Math.max(up, down) * NODE_ADD_VALUE) / 2
                : NODE_SPACE;
    }

    private Map<String, Object> buildUpLink(int lineId, int sourceId, int center, int up,
                                            Map<String, Object> nodes) {
        Map<String, Object> tran = new HashMap<>(5);
        tran.put("id", String.valueOf(lineId));
        tran.put("type", "NormalTransition");
        tran.put("source", String.valueOf(sourceId));
        tran.put("target", String.valueOf(center));
        // lineId - center equals the upstream node's position (1..up), which picks its attachment
        // offset.
        tran.put("path", buildUpPath(up, lineId - center));
        tran.put("title", "");
        return tran;
    }

    private String buildUpPath(int up, int index) {
        //降序中间值
        int k = up / 2;
        // Offsets are spread 20 pixels apart around the centre's left edge midpoint. For up=2 the
        // results are -10 and 10; for up=3 they are -20, 0 and 20.
        if (up % 2 == 0) {
            if (index <= k) {
                return "right:" + "0" + "|left:" + ((index - k) * NODE_ADD_VALUE - NODE_ADD_VALUE / 2);
            } else {
                return "right:" + "0" + "|left:" + ((index - k - 1) * NODE_ADD_VALUE + NODE_ADD_VALUE / 2);
            }
        } else {
            return "right:" + "0" + "|left:" + (index - k - 1) * NODE_ADD_VALUE;
        }
    }

    private Map<String, Object> buildDownLink(int lineId, int sourceId, int center, int down, int
            up, Map<String, Object> nodes) {
        Map<String, Object> tran = new HashMap<>(5);
        tran.put("id", String.valueOf(lineId));
        tran.put("type", "NormalTransition");
        tran.put("source", String.valueOf(sourceId));
        tran.put("target", String.valueOf(center));
        // lineId - centre id - up reduces to k, the downstream node's position 1..down.
        tran.put("path", buildDownPath(down, lineId - sourceId - up));
        tran.put("title", "");
        return tran;
    }

    private String buildDownPath(int down, int index) {
        //降序中间值
        int k = down / 2;
        // This mirrors buildUpPath on the centre's right edge; for down=2 the offsets are -10 and
        // 10.
        if (down % 2 == 0) {
            if (index <= k) {
                return "right:" + ((index - k) * NODE_ADD_VALUE - NODE_ADD_VALUE / 2) + "|left:" + "0";
            } else {
                return "right:" + ((index - k - 1) * NODE_ADD_VALUE + NODE_ADD_VALUE / 2) + "|left:" + "0";
            }
        } else {
            return "right:" + ((index - k - 1) * NODE_ADD_VALUE) + "|left:" + "0";
        }

    }

    private String getState(String type, long id) {
        // Only triggers have a stored enable value; every other type is reported as "1".
        if (type.equals("iscx_data_flow_trigger")) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject enable = QueryServiceHelper.queryOne(type, "enable", new QFilter[]{qFilter});
            return enable.getString("enable");
        }
        return "1";
    }

    /**
     * 计算上游流程X坐标
     */
    private int calUpX(int index, int up) {
        //降序中间值
        int k = up / 2;
        // The odd/even branches stagger nodes by SECTOR_OFFSET_VALUE, but since that is 0 every
        // branch returns 100.
        if (up % 2 == 0) {
            if (index <= k) {
                return UP_X_VALUE + (k - index) * (SECTOR_OFFSET_VALUE);
            } else {
                return UP_X_VALUE + (index - k - 1) * (SECTOR_OFFSET_VALUE);
            }
        } else {
            return UP_X_VALUE + Math.abs(k + 1 - index) * SECTOR_OFFSET_VALUE;
        }
    }

    /**
     * 计算下游流程X坐标
     */
    private int calDownX(int index, int down) {
        //降序中间值
        int k = down / 2;
        // Like calUpX, every branch returns DOWN_X_VALUE while the offset is 0.
        if (down % 2 == 0) {
            if (index <= k) {
                return DOWN_X_VALUE - (k - index) * (SECTOR_OFFSET_VALUE);
            } else {
                return DOWN_X_VALUE - (index - k - 1) * (SECTOR_OFFSET_VALUE);
            }
        } else {
            return DOWN_X_VALUE - Math.abs(k + 1 - index) * SECTOR_OFFSET_VALUE;
        }


    }

    /**
     * 依据位置index计算节点Y坐标
     */
    private int calMaxY(int index) {
        // Position 1 starts at y=70, and each next node is 70 pixels lower.
        return index * NODE_SPACE;
    }

    /**
     * 依据位置index计算节点Y坐标
     */
    private int calMinY(int index, int max, int min) {
        // c is the centre node's vertical midpoint. The smaller column is built around it: a
        // single node is centred on it, and an even count leaves a gap of 20 pixels around it. For
        // example, max=4 and min=2 give c=200 and y=120 and 210; max=5 and min=3 give c=235 and
        // y=140, 210 and 280.
        int cenY = calCenterY(max, min);
        int height = calCenterHeight(max, min);
        int c = cenY + height / 2;
        if (min == 1) {
            return c - NODE_HEIGHT_VALUE / 2;
        } else if (min == max) {
            return index * NODE_SPACE;
        } else {
            //降序中间值
            int k = min / 2;
            if (min % 2 == 0) {
                if (index <= k) {
                    return c - (k - index) * NODE_SPACE - NODE_SPACE - 10;
                } else {
                    return c + (index - k - 1) * NODE_SPACE + 10;
                }
            } else {
                return c - NODE_HEIGHT_VALUE / 2 + (index - k - 1) * NODE_SPACE;
            }
        }
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        // The type from the event chooses the form, while the resource id always comes from the
        // cached node with the clicked id.
        if ("open_editor".equals(event)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(e.getEventArgs());
            String type = D.s(map.get("type"));
            if ("iscx_data_flow_trigger".equals(type)) {
                String nodeId = D.s(map.get("id"));
                // The cached JSON is parsed again on every click.
                Map<String, Object> define = (Map<String, Object>) Json.toObject(getPageCache().get(DEFINE_TOPOLOGY));
                Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
                Map<String, Object> node = (Map<String, Object>) nodes.get(nodeId);
                long id = D.l(node.get(RESOURCE_ID));
                FormOpener.showView(this, "iscx_data_flow_trigger", id);
            } else {
                String nodeId = D.s(map.get("id"));
                Map<String, Object> define = (Map<String, Object>) Json.toObject(getPageCache().get(DEFINE_TOPOLOGY));
                Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
                Map<String, Object> node = (Map<String, Object>) nodes.get(nodeId);
                long id = D.l(node.get(RESOURCE_ID));
                ResourceEditorUtil.openResourceViewer1(id, this);
            }

        } else if ("viewSource".equals(e.getEventName())) {
            openResourceDiagram(e);
        }
    }

    /**
     * 打开下一级流程图
     */
    private void openResourceDiagram(CustomEventArgs e) {
        // Opens another topology tab centred on the clicked node, so the user can walk the graph
        // one level at a time.
        Map<String, Object> map = (Map<String, Object>) Json.toObject(e.getEventArgs());
        String nodeId = D.s(map.get("id"));
        Map<String, Object> define = (Map<String, Object>) Json.toObject(getPageCache().get(DEFINE_TOPOLOGY));
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> node = (Map<String, Object>) nodes.get(nodeId);
        long resource_id = D.l(node.get(RESOURCE_ID));
        String type = D.s(node.get("type"));
        Map<String, Object> params = new HashMap<>(2);
        params.put("type", type);
        params.put("id", resource_id);
        // The tab title is the same display name used for the node.
        FormOpener.showTabForm(this, "iscx_topology_view", IscxTopologyEnum.buildName(resource_id, type), params, "");
    }


}
