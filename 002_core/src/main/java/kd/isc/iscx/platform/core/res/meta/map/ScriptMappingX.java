/*
 * Batch variant of ScriptMapping, in which the script sees the lists _srcs and _tars instead of a
 * single src and tar. Records are grouped into batches whose size is read from the "batch_size"
 * entry of details. build registers a ScriptMappingXApplication with WAIT_FOR_BATCH_TASK and adds
 * a StopOnIgnored listener for application completion. The single-record doMapping wraps both maps
 * in one-element lists, so the same batch script serves both paths.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;

public class ScriptMappingX extends ScriptMapping implements BatchSupportable {

    /**
     * Batch size from "batch_size" in details, set once at construction.
     */
    private int batchSize;

    protected ScriptMappingX(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // Assigned after the superclass constructor has already called getDataVariables; this is
        // fine because that override does not read batchSize.
        this.batchSize = D.i(details.get("batch_size"));
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    @Override
    protected List<String> getDataVariables() {
        // Replaces src and tar, so the script context holds placeholders named _srcs and _tars
        // instead.
        return D.asList("_srcs", "_tars");
    }

    /**
     * 批量脚本映射的解析器
     */
    public static final class ScriptMappingXParser extends ResourceType {

        public ScriptMappingXParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ScriptMappingX(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }

    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
        node.biz(new ScriptMappingXApplication(this, $src, $tar, getBatchSize()), WAIT_FOR_BATCH_TASK);
        // The batch application does not check each record for ignore the way
        // ScriptMappingApplication.invoke does; here a StopOnIgnored listener built on getOutput()
        // is attached to the completion event.
        node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
    }

    @Override
    public boolean isBatchMode() {
        return true;
    }

    @Override
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        ScriptMappingXApplication.doMapping(this, $src, $tar, _srcs, _tars);

    }

    @Override
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        // Collections.singletonList gives fixed-size lists, so on this path a script must not add
        // elements to or remove them from _srcs or _tars.
        ScriptMappingXApplication.doMapping(this, $src, $tar, Collections.singletonList(src), Collections.singletonList(tar));
    }
}
