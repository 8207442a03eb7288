/*
 * Resource that compiles a load script once, when it is parsed from its details, and hands that
 * script to per-row ScriptLoadApplication instances. The constructor builds a compile context
 * holding tar and $tar as constant references, the CallDataHandler callback and the injected
 * dependent functions. It then compiles the script_tag text and sets an optional timeout. build
 * and getDataConsumerApplication both wrap this resource in a new ScriptLoadApplication.
 * ScriptLoadParser is the ResourceType that creates it.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class ScriptLoad extends AbstractDataConsumer {
    private Script script;
    private int timeout;

    private ScriptLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        Map<String, Object> ctx = createContext(details);
        // 编译脚本
        script = Script.compile(D.s(details.get("script_tag")), ctx);
        // The detail value is in seconds and is stored in milliseconds, so 30 becomes 30000; a
        // result of 0 or below skips setTimeout and the script keeps its own setting.
        timeout = D.i(details.get("timeout")) * 1000;
        if (timeout > 0) {
            script.setTimeout(timeout);
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public Script getScript() {
        return script;
    }

    private Map<String, Object> createContext(Map<String, Object> details) {
        // 上下文参数
        Map<String, Object> ctx = new HashMap<String, Object>();
        // 待处理数据
        ctx.put("$tar", new ConstReference("$tar"));
        // Only the names are bound here, since no row data exists at compile time; the row reaches
        // the script through the context built at eval time.
        ctx.put("tar", new ConstReference("tar"));
        // 回调类
        ctx.put(CallDataHandler.FN.name(), CallDataHandler.FN);
        // 注入函数
        FunctionUtil.appendDepends(ctx, details);

        return ctx;
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Connector $tar, boolean batchMode) {
        // batchMode is not consulted, so even in batch mode the node runs the per-row application.
        node.biz(new ScriptLoadApplication(this, $tar));
    }

    @Override
    public Object getDataConsumerApplication(Connector $tar) {
        return new ScriptLoadApplication(this, $tar);
    }

    public static final class ScriptLoadParser extends ResourceType {
        public ScriptLoadParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ScriptLoad(id, number, name, this, details);
        }
    }
}
