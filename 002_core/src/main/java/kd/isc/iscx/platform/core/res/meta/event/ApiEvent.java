/*
 * Models an event whose records arrive through an API call rather than being fetched, so it
 * reports no data pulling. The constructor resolves the referenced data model once through the
 * resource cache and keeps the public and array flags. The same model serves as both parameters
 * and output. The trigger it builds is an ApiEventTrigger bound to this event.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.ApiEventTrigger;

public class ApiEvent extends AbstractEventModel implements DebuggerAction {
    private AbstractDataModel data_model;
    private boolean is_public;
    private boolean is_array;

    protected ApiEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // details must carry a data_model map with an id. If the entry is missing, the next line
        // throws NullPointerException. If the cached resource is of another kind, the cast fails.
        Map<String, Object> data_model = (Map) details.get("data_model");
        this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(data_model.get("id")));
        this.is_array = D.x(details.get("is_array"));
        this.is_public = D.x(details.get("is_public"));
    }

    public AbstractDataModel getDataModel() {
        return this.data_model;
    }

    public boolean isPublic() {
        return this.is_public;
    }

    public boolean isArray() {
        return this.is_array;
    }

    public Map<String, Object> getMetaData() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("is_public", this.is_public);
        meta.put("is_array", this.is_array);
        meta.put("data_model", this.data_model.getId());
        return meta;
    }

    public AbstractDataModel getParams() {
        return this.data_model;
    }

    public AbstractDataModel getOutput() {
        return this.data_model;
    }

    public boolean isDataPulling() {
        return false;
    }

    /**
     * Returns null instead of the inherited "$src" descriptor. Being final, subclasses cannot
     * bring the inherited one back.
     */
    public final SystemInfo getSystemInfo() {
        return null;
    }

    public DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId) {
        // The connector argument is not passed to the trigger; only this event, the flow trigger
        // id and the start node are.
        return new ApiEventTrigger(this, dataFlowTriggerId, startNodeId);
    }

    /**
     * Attaching or detaching a breakpoint does nothing for this event.
     */
    public void onAttachBreakpoint() {
    }

    public void onDetachBreakpoint() {
    }

    public static final class ApiEventParser extends ResourceType {
        public ApiEventParser(String number, String formId) {
            super(number, formId);
        }

        /**
         * Each call builds a new ApiEvent with this parser as its resource type.
         */
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ApiEvent(id, number, name, this, details);
        }

        public boolean isExtensible() {
            return true;
        }
    }
}
