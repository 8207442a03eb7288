/*
 * Base for resources that map records from one data model to another. The constructor resolves the
 * input and output models by id from the cache and rejects a mapping whose two ids are equal. It
 * declares two connector slots, $src for the input model's scope and $tar for the output's, and
 * build reads those same keys back and hands both connectors to the subclass build. Records are
 * mapped one pair at a time by doMapping, and the list overload pairs them by position.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractDataMapping extends Resource implements DataHandler {

    private AbstractDataModel input;
    private AbstractDataModel output;

    protected AbstractDataMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        long input = D.l(ResourceUtil.getValue(details, "input", "id"));
        long output = D.l(ResourceUtil.getValue(details, "output", "id"));
        // Equal ids would map a model onto itself; the localized error names the resource number.
        if (input == output) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据映射的输入/输出不能相同，该资源的编码是：%s。", "AbstractDataMapping_3", "isc-iscx-platform-core"), number));
        }
        this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
        this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
    }

    public final AbstractDataModel getInput() {
        return input;
    }

    public final AbstractDataModel getOutput() {
        return output;
    }

    @Override
    public final boolean isFiberTerminal() {
        return false;
    }

    @Override
    public final List<SystemInfo> requiredConnectors() {
        // The keys $src and $tar must match the lookups in build; the labels are localized
        // source-system and target-system names.
        return Arrays.asList(
                new SystemInfo("$src", input.getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataMapping_1", "isc-iscx-platform-core")),
                new SystemInfo("$tar", output.getScopeName(), ResManager.loadKDString("目标系统", "AbstractDataMapping_2", "isc-iscx-platform-core")));
    }

    @Override
    public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        // A slot missing from connectors gives null here.
        Connector $src = connectors.get("$src");
        Connector $tar = connectors.get("$tar");
        build(node, details, $src, $tar);
    }

    protected abstract void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar);

    public abstract void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar);

    /**
     * Records are paired by position, so the i-th source maps into the i-th target. _tars must be
     * at least as long as _srcs or next throws NoSuchElementException, and any extra targets stay
     * untouched.
     */
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        Iterator<Map<String, Object>> its = _srcs.iterator();
        Iterator<Map<String, Object>> itt = _tars.iterator();
        while (its.hasNext()) {
            Map<String, Object> src = its.next();
            Map<String, Object> tar = itt.next();
            doMapping($src, $tar, src, tar);
        }
    }
}
