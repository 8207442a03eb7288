/*
 * Starts a data flow from an API event. enable publishes the flow as an API through
 * DataFlow2ApiBuilder only when the event is public, disable unpublishes it without checking, and
 * each call becomes one FiberTask at the start node.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.service.open.DataFlow2ApiBuilder;

public class ApiEventTrigger implements DataStreamTrigger {
    private ApiEvent event;
    private long dataFlowTriggerId;
    /**
     * 数据流开始节点Id
     */
    private String startNodeId;

    public ApiEventTrigger(ApiEvent event, long dataFlowTriggerId, String startNodeId) {
        this.event = event;
        this.dataFlowTriggerId = dataFlowTriggerId;
        this.startNodeId = startNodeId;
    }

    @Override
    public AbstractEventModel getEventModel() {
        return this.event;
    }

    @Override
    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        // Each API call counts as one row, so the stream total grows by one before the task is
        // built.
        stream.getCounter().incTotalCount();
        // The event's params serve as the row's type and the caller's params as its data, the same
        // shape StreamTask uses with a query output and a row.
        return new FiberTask(stream, startNodeId, event.getParams(), params);
    }

    @Override
    public void disable() {
        // Unpublish runs even for non-public events, which enable never published.
        new DataFlow2ApiBuilder(event, dataFlowTriggerId).unpublish();
    }

    @Override
    public void enable() {
        if (event.isPublic()) {
            // 只有公开的API事件才发布
            DataFlow2ApiBuilder dataFlow2ApiBuilder = new DataFlow2ApiBuilder(event, dataFlowTriggerId);
            dataFlow2ApiBuilder.publish();
        }
    }
}
