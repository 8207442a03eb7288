/*
 * Models a scheduled event that holds a schedule string and a data query resource that fetches the
 * records, so the event pulls data. Parameters and output delegate to the query's input and output
 * models, and metadata is empty. Breakpoint calls pass through to the query when it supports
 * debugging. createTrigger builds a TimerEventTrigger from the connector, this event and the flow
 * identifiers.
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
import kd.isc.iscx.platform.core.res.runtime.trigger.TimerEventTrigger;

public class TimerEvent extends AbstractEventModel implements DebuggerAction {
    private AbstractDataQuery query;
    private String schedule;

    protected TimerEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must contain a data_provider map with an id. The resolved resource must be an
        // AbstractDataQuery, or the cast fails.
        Map<String, Object> data_provider = (Map) details.get("data_provider");
        this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class, D.l(data_provider.get("id")));
        // The schedule text is stored as read; nothing here parses or checks it.
        this.schedule = D.s(details.get("schedule"));
    }

    public AbstractDataQuery getQuery() {
        return this.query;
    }

    public String getSchedule() {
        return this.schedule;
    }

    public Map<String, Object> getMetaData() {
        // Returns the shared immutable empty map, so callers cannot add entries.
        return Collections.emptyMap();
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
        return new TimerEventTrigger(connector, this, data_flow_trigger_id, startNodeId);
    }

    public static final class TimerEventParser extends ResourceType {
        public TimerEventParser(String number, String formId) {
            super(number, formId);
        }

        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new TimerEvent(id, number, name, this, details);
        }

        public boolean isExtensible() {
            return true;
        }
    }

    public void onAttachBreakpoint() {
        // Forwarded only when the query implements DebuggerAction; otherwise attaching does
        // nothing. Detaching below follows the same rule.
        if (this.query instanceof DebuggerAction) {
            ((DebuggerAction) this.query).onAttachBreakpoint();
        }
    }

    public void onDetachBreakpoint() {
        if (this.query instanceof DebuggerAction) {
            ((DebuggerAction) this.query).onDetachBreakpoint();
        }
    }
}
