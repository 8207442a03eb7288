/*
 * Base for query steps that read rows through the "$src" connector. From details it resolves the
 * input and output data models by id from the object cache, and it checks that the named timestamp
 * field exists in the output schema. In a flow, build attaches a DataQueryApplication bound to
 * that connector and this query. Subclasses supply invoke, which returns a reader of row maps, and
 * a query ends its fiber.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * 数据查询基类.
 */
public abstract class AbstractDataQuery extends Resource implements DataHandler {

    private Field ts_field;
    private AbstractDataModel input;
    private AbstractDataModel output;

    /**
     * Fails at construction with IllegalArgumentException when ts_field names no field of the
     * output model, so later code built through this path gets a non-null timestamp field.
     */
    @SuppressWarnings("unchecked")
    protected AbstractDataQuery(long id, String number, String name, ResourceType resourceType,
            Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        
        Map<String, Object> input = (Map<String, Object>) details.get("input");
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input.get("id")));

        Map<String, Object> output = (Map<String, Object>) details.get("output");
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(output.get("id")));

        String ts_field = D.s(details.get("ts_field"));
        this.ts_field = this.output.getDataType().getField(ts_field);
        if (this.ts_field == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("要求的时间戳字段“%1$s”在数据模型“%2$s”中不存在。",
                            "AbstractDataQuery_4", "isc-iscx-platform-core",
                            new Object[0]),
                    ts_field, this.output));
        }
    }

    /**
     * Takes ready-made models and empty details; ts_field stays null on this path.
     */
    protected AbstractDataQuery(long id, String number, String name, ResourceType resourceType,
                                AbstractDataModel input, AbstractDataModel output) {
        super(id, number, name, resourceType, Collections.<String, Object>emptyMap());

        this.input = input;
        this.output = output;
    }

    @Override
    public final AbstractDataModel getInput() {
        return input;
    }

    @Override
    public final AbstractDataModel getOutput() {
        return output;
    }

    public final Field getTimestampField() {
        return ts_field;
    }

    /**
     * Collects the timestamp field and every primary-key field, and the set keeps a single copy of
     * a name that is both. Sorting fixes the order: for example, timestamp modifytime with keys
     * org and id gives [id, modifytime, org].
     */
    public final String[] getCrcFields() {
        StructSchema schema = output.getDataType();
        
        Set<String> fields = new HashSet<>(4);
        fields.add(ts_field.getName());
        
        for (int i = 0; i < schema.fieldCount(); i++) {
            Field f = schema.getField(i);
            if (f.isPrimaryKey()) {
                fields.add(f.getName());
            }
        }
        
        String[] array = fields.toArray(new String[fields.size()]);
        Arrays.sort(array);
        
        return array;
    }

    @Override
    public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        // "$src" matches the connector declared by requiredConnectors. batchMode does not change
        // what is attached here.
        Connector connector = connectors.get("$src");
        node.biz(new DataQueryApplication(connector, this));
    }

    @Override
    public final boolean isFiberTerminal() {
        return true;
    }

    @Override
    public final List<SystemInfo> requiredConnectors() {
        return D.asList(new SystemInfo[]{new SystemInfo("$src",
                getScopeName(),
                ResManager.loadKDString("来源系统", "AbstractDataQuery_3", "isc-iscx-platform-core",
                        new Object[0]))});
    }

    /**
     * Implemented by each query type to read rows over the given connection; the returned reader
     * yields each row as a map.
     */
    public abstract ObjectReader<? extends Map<String, Object>> invoke(DataStream ds, ConnectionWrapper conn, Map<String, Object> items, int maxFetchSize);

}
