/*
 * Runs a configured script over batches of records as a data consumer. The constructor compiles
 * the script_tag text against a context that declares the references $tar and _tars, the
 * CallDataHandler function and any dependencies FunctionUtil adds, then applies the timeout. It
 * always reports batch mode. Both build and getDataConsumerApplication pass the script resource,
 * connector and batch size to a ScriptBatchLoadApplication.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

// #property.timeout(s) #property.batch_size #property.script_tag
public class ScriptBatchLoad extends AbstractDataConsumer implements BatchSupportable {

    private Script script;
    private int timeout;
    private int batchSize;

    private ScriptBatchLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        Map<String, Object> ctx = createContext(details);
        this.script = Script.compile(D.s(details.get("script_tag")), ctx);
        // The timeout is configured in seconds and stored in milliseconds, so 30 becomes 30000;
        // zero or a negative value leaves the script's own timeout unchanged.
        this.timeout = D.i(details.get("timeout")) * 1000;
        if (timeout > 0) {
            this.script.setTimeout(timeout);
        }
        // Unlike EntityLoad, the batch size does not switch modes here, because isBatchMode always
        // returns true.
        this.batchSize = D.i(details.get("batch_size"));
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public Script getScript() {
        return script;
    }

    private Map<String, Object> createContext(Map<String, Object> details) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("$tar", Reference.create("$tar"));
        ctx.put("_tars", Reference.create("_tars"));
        ctx.put("CallDataHandler", CallDataHandler.FN);
        FunctionUtil.appendDepends(ctx, details);
        return ctx;
    }

    public static final class ScriptBatchLoadParser extends ResourceType {

        public ScriptBatchLoadParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ScriptBatchLoad(id, number, name, this, details);
        }
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
        // The batchMode flag is not used; every build attaches the batch application.
        node.biz(new ScriptBatchLoadApplication(this, connector, batchSize), WAIT_FOR_BATCH_TASK);
    }

    @Override
    public boolean isBatchMode() {
        return true;
    }

    @Override
    public Object getDataConsumerApplication(Connector connector) {
        return new ScriptBatchLoadApplication(this, connector, batchSize);
    }
}
