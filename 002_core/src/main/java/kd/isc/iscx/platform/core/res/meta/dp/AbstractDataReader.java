/*
 * Base for reader steps that take their input and output data models from details, resolved by id
 * from the object cache. When placed in a flow, it attaches either a DataReaderApplication or, in
 * batch mode, a DataReaderXApplication that waits for the batch task. In both cases a
 * StopOnIgnored listener on the output model fires when the application completes. Unlike a query,
 * a reader does not end the fiber, and subclasses do the work in doRead.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;

/**
 * 数据读取基类.
 */
public abstract class AbstractDataReader extends Resource implements DataHandler {

    private AbstractDataModel input;
    private AbstractDataModel output;

    protected AbstractDataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);

        @SuppressWarnings("unchecked")
        Map<String, Object> input = (Map<String, Object>) details.get("input");
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input.get("id")));

        @SuppressWarnings("unchecked")
        Map<String, Object> output = (Map<String, Object>) details.get("output");
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
    }

    @Override
    public final AbstractDataModel getInput() {
        return input;
    }

    @Override
    public final AbstractDataModel getOutput() {
        return output;
    }

    @Override
    public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        Connector connector = connectors.get("$src");
        
        if (!batchMode) {
            node.biz(new DataReaderApplication(connector, this));
        } else {
            // Batch mode casts this to DataReader, so only DataReader subclasses can be built in
            // batch mode; any other subclass throws ClassCastException here.
            DataReader reader = (DataReader) this;
            node.biz(new DataReaderXApplication(reader, connector), BatchSupportable.WAIT_FOR_BATCH_TASK);
        }
        // Registered after either application, so it applies in both modes.
        node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
    }

    @Override
    public final boolean isFiberTerminal() {
        return false;
    }

    public abstract void doRead(Execution execution, ConnectionWrapper conn, Map<String, Object> args, Map<String, Object> results);

    @Override
    public final List<SystemInfo> requiredConnectors() {
        return D.asList(new SystemInfo[]{new SystemInfo("$src", 
                getScopeName(),
                ResManager.loadKDString("来源系统", "AbstractDataReader_0", "isc-iscx-platform-core",
                        new Object[0]))});
    }

}
