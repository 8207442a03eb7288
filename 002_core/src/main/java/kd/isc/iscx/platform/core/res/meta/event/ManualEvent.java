/*
 * Models an event backed by a data query resource that fetches its records, so isDataPulling is
 * true. Parameters and output come from the query's input and output models, and metadata is
 * always empty. Breakpoint attach and detach calls are forwarded to the query when it supports
 * them. The trigger is built from the connector, this event and the start node.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.ManualEventTrigger;

public final class ManualEvent extends AbstractEventModel implements DebuggerAction {
    private AbstractDataQuery query;

    /**
     * Private, so instances come only from ManualEventParser.
     */
    private ManualEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must contain a data_provider map with an id. The cached resource is cast to
        // AbstractDataQuery.
        Map<String, Object> data_provider = (Map) details.get("data_provider");
        this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class, D.l(data_provider.get("id")));
    }

    public AbstractDataQuery getQuery() {
        return this.query;
    }

    public AbstractDataModel getParams() {
        return this.query.getInput();
    }

    public AbstractDataModel getOutput() {
        return this.query.getOutput();
    }

    public boolean isDataPulling() {
        return true;
    }

    public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId) {
        // Unlike the other events, the flow trigger id is not passed on. The trigger gets only the
        // connector, this event and the start node.
        return new ManualEventTrigger(connector, this, startNodeId);
    }

    public Map<String, Object> getMetaData() {
        return Collections.emptyMap();
    }

    public void onAttachBreakpoint() {
        // The call is forwarded only if the query implements DebuggerAction; otherwise nothing
        // happens. Detaching follows the same rule.
        if (this.query instanceof DebuggerAction) {
            ((DebuggerAction) this.query).onAttachBreakpoint();
        }
    }

    public void onDetachBreakpoint() {
        if (this.query instanceof DebuggerAction) {
            ((DebuggerAction) this.query).onDetachBreakpoint();
        }
    }

    public static final class ManualEventParser extends ResourceType {
        public ManualEventParser(String number, String formId) {
            super(number, formId);
        }

        /**
         * isExtensible is not overridden, so this parser keeps ResourceType's default.
         */
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ManualEvent(id, number, name, this, details);
        }
    }
}
