/*
 * Describes one node of a data processing flow: its data model map, resource type, node type, id
 * and a running index. Nodes are laid out on a snake-shaped grid of four per row, 250 apart across
 * and 180 apart down. The position and connector-icon getters are all computed from the index
 * alone, and an index of -1 marks a node that is not on the flow line.
 */
package kd.isc.iscx.platform.core.res.meta.build;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 数据处理流，相关节点参数设计
 *
 */
public class XFlowNodeParam {

    /**
     * 节点数据模型
     */
    private Map<String, Object> dataModel;
    /**
     * 资源类型
     */
    private String resType;
    /**
     * 节点类型
     */
    private String nodeType;
    /**
     * 节点ID
     */
    private int nodeId;
    /**
     * 节点连续编号
     */
    private int index;

    /**
     * 是否需要重绘线条
     */
    private boolean isDataFlowNode;

    public XFlowNodeParam(DynamicObject obj, String resType, String nodeType, int nodeId, int index) {
        this.dataModel = ResEditorUtil.toMap(obj);
        // The id is converted to a string through D.s, so the map holds it as text.
        this.dataModel.put("id", D.s(this.dataModel.get("id")));
        this.resType = resType;
        this.nodeType = nodeType;
        this.nodeId = nodeId;
        this.index = index;
        this.isDataFlowNode = index != -1;
    }

    public XFlowNodeParam(Map<String, Object> dataModel, String resType, String nodeType, int nodeId, int index) {
        this.dataModel = dataModel;
        this.resType = resType;
        this.nodeType = nodeType;
        this.nodeId = nodeId;
        this.index = index;
        this.isDataFlowNode = index != -1;
    }

    public Map<String, Object> getDataModel() {
        return dataModel;
    }

    public String getResType() {
        return resType;
    }

    public String getNodeType() {
        return nodeType;
    }

    public int getNodeId() {
        return nodeId;
    }

    /**
     * 获取节点的X坐标位置
     */
    public int getPos_X() {
        // Indices 1 to 4 run left to right (x 250, 500, 750, 1000), and 5 to 8 run back right to
        // left (1000, 750, 500, 250); the pattern then repeats every eight. For index 6, temp is
        // 6, the column is 6 - (2*1+1) = 3, and x is 750.
        int temp = index % 8;
        if (temp == 0) {// 处于第一列
            return 250;
        } else if (temp <= 4) {
            return 250 * temp;
        } else {
            return 250 * (temp - (2 * (temp - 5) + 1));
        }
    }

    /**
     * 获取节点的Y坐标位置
     */
    public int getPos_Y() {
        // Every four indices share one row, and a multiple of four stays on the row it closes. For
        // example, indices 5 to 8 all give 100 + 1*180 = 280.
        if (index % 4 == 0) {// 处于一排的末尾节点
            return 100 + ((index / 4) - 1) * 180;
        } else {
            return 100 + (index / 4) * 180;
        }
    }

    /**
     * 获取线前端的图标
     */
    public int getForm() {
        // Row-end positions (index mod 8 of 0 or 4) get code 8. Nodes in a left-to-right row (1 to
        // 3) get 6, and nodes in a right-to-left row (5 to 7) get 4.
        int temp = index % 8;
        if (temp == 0 || temp == 4) {
            return 8;
        } else {
            if (temp <= 3) {
                return 6;
            } else {
                return 4;
            }
        }
    }

    /**
     * 获取线末端的图标
     */
    public int getTo() {
        // Uses the previous node's position, index - 1. For index 5, temp is 4, a row end, so the
        // result is 2.
        int temp = (index - 1) % 8;
        if (temp == 0 || temp == 4) {
            return 2;
        } else {
            if (temp < 4) {
                return 4;
            } else {
                return 6;
            }
        }
    }

    /**
     * 是否需要重新处理连线
     */
    public boolean isDataFlowNode() {
        return isDataFlowNode;
    }
}
