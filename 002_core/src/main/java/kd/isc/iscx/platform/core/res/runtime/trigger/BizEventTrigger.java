/*
 * Ties a data flow to business events on a connector's system. enable registers listeners for the
 * event's entity and event list with the ISC hub named in the connection config, and disable
 * removes them. Each received event becomes one counted FiberTask at the start node. Both calls
 * open a connection through the connector and close it through try-with-resources.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class BizEventTrigger implements DataStreamTrigger {

    private Connector c;
    private long dataFlowTriggerId;
    private BizEvent bizEvent;
    /**
     * 数据流开始节点Id
     */
    private String startNodeId;

    public BizEventTrigger(Connector c, BizEvent bizEvent, long dataFlowTriggerId, String startNodeId) {
        this.c = c;
        this.dataFlowTriggerId = dataFlowTriggerId;
        this.bizEvent = bizEvent;
        this.startNodeId = startNodeId;
    }

    @Override
    public BizEvent getEventModel() {
        return this.bizEvent;
    }

    @Override
    public void enable() {
        try (ConnectionWrapper cn = c.getConnection()) {
            // 向ISCHub注册事件监听
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            // The selected fields are turned into the requires map that is passed along with the
            // binding.
            Map<String, Object> requires = Util.initRequiresMap(bizEvent.getSelectFields());
            EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.DataFlowTrigger;
            // Bindings are keyed by the DataFlowTrigger type and dataFlowTriggerId, and disable
            // detaches with the same pair.
            cn.getFactory().attachEvents(cn, iscHub, type, dataFlowTriggerId, bizEvent.getEntityNumber(), bizEvent.getEvents(), requires);
        }
    }

    @Override
    public void disable() {
        try (ConnectionWrapper cn = c.getConnection()) {
            // 向ISCHub取消事件监听
            String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
            EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.DataFlowTrigger;
            // Detach passes the entity number but not the event list that attach used.
            cn.getFactory().detachEvents(cn, iscHub, type, dataFlowTriggerId, bizEvent.getEntityNumber());
        }
    }

    @Override
    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        // Each event counts as one row in the stream total.
        stream.getCounter().incTotalCount();
        return new FiberTask(stream, startNodeId, bizEvent.getParams(), params);
    }

    public Connector getConnector() {
        return c;
    }
}
