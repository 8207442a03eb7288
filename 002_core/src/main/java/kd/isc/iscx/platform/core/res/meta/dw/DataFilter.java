/*
 * Describes a data-filter resource: parsing resolves the data model from the resource cache and
 * compiles the condition script once, and build adds a DataFilterApplication node to the flow.
 * When a connection is required, the connector registered under "$connection" is passed to the
 * application, and the same slot name is declared by requiredConnectors so the flow settings can
 * supply it. Input and output are the same model, since filtering keeps the data's shape.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public class DataFilter extends Resource implements DataHandler {

    private AbstractDataModel data_model;
    private boolean connection_required;
    private Script condition;

    /**
     * Turns stored resource details of this type into DataFilter instances.
     */
    public static class DataFilterParser extends ResourceType {

        public DataFilterParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataFilter(id, number, name, this, details);
        }

    }

    /**
     * details must hold a data_model map whose id names a cached resource of AbstractDataModel
     * type; the condition is compiled from script_tag with an empty context map.
     */
    protected DataFilter(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        Map<String, Object> data_model = (Map<String, Object>) details.get("data_model");
        this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(data_model.get("id")));
        this.connection_required = D.x(details.get("connection_required"));
        this.condition = Script.compile(D.s(details.get("script_tag")), new HashMap<String, Object>());
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        if (!connection_required) {
            node.biz(new DataFilterApplication(null, this));
        } else {
            Connector connector = connectors.get("$connection");
            // A missing connector fails when the flow is built, with a message naming this filter,
            // rather than later when rows are processed.
            if (connector == null)
                throw new IscBizException(String.format(ResManager.loadKDString("数据过滤“%s”需要访问外部系统，请修改数据流设置连接器。", "DataFilter_3", "isc-iscx-platform-core", new Object[0]), this));
            node.biz(new DataFilterApplication(connector, this));
        }
    }

    public Script getCondition() {
        return condition;
    }

    public boolean isConnectionRequired() {
        return connection_required;
    }

    public AbstractDataModel getDataModel() {
        return data_model;
    }

    /**
     * Returns false, so a filter node is not treated as a fiber terminal.
     */
    @Override
    public boolean isFiberTerminal() {
        return false;
    }

    @Override
    public List<SystemInfo> requiredConnectors() {
        // Declares exactly one connector slot, "$connection", scoped by this resource's scope
        // name, matching the key build reads.
        if (connection_required)
            return Collections.singletonList(new SystemInfo("$connection", getScopeName(), ResManager.loadKDString("外部系统", "DataFilter_2", "isc-iscx-platform-core", new Object[0])));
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

}
