/*
 * Defines the shared contract for event resources that start a data flow. Each subclass parses its
 * details map and exposes parameter and output data models plus metadata. Each also says whether
 * it pulls data itself and builds the runtime trigger for a connector and a flow node. Subclasses
 * inherit a default source-system descriptor.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;

public abstract class AbstractEventModel extends Resource {
    protected AbstractEventModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
    }

    /**
     * The default descriptor uses the key "$src", the scope name and a localized label; subclasses
     * may override it.
     */
    public SystemInfo getSystemInfo() {
        return new SystemInfo("$src", getScopeName(), ResManager.loadKDString("来源系统", "AbstractEventModel_0", "isc-iscx-platform-core", new Object[0]));
    }

    public abstract Map<String, Object> getMetaData();

    public abstract AbstractDataModel getParams();

    public abstract AbstractDataModel getOutput();

    /**
     * True means the event fetches its own records through a query; false means records are pushed
     * in.
     */
    public abstract boolean isDataPulling();

    public abstract DataStreamTrigger createTrigger(Connector connector, long dataFlowTriggerId, String startNodeId);
}
