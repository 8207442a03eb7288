/*
 * Defines a mapping resource whose work is done by a script. The constructor builds a
 * name-to-object context and hands it, together with the details, to ExtensibleScript. The context
 * binds the data variable names, $src and $tar as ConstReference placeholders, $this as a
 * SelfConnection, a fixed set of helper functions, and dependencies added by
 * FunctionUtil.appendDepends. At run time, build registers a ScriptMappingApplication node, and
 * doMapping delegates to ScriptMappingApplication.doMapping, which supplies the real records and
 * connections. getDataVariables can be overridden, so ScriptMappingX binds other names.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dp.ExtensibleScript;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * ISCX平台中脚本映射的抽象定义。
 *
 */
public class ScriptMapping extends AbstractDataMapping {

    /**
     * Built once per definition and shared by every application created from it.
     */
    private ExtensibleScript script;

    /**
     * 脚本映射的构造
     * 
     * @param id 资源主键
     * @param number 资源标志
     * @param name 资源名称
     * @param resourceType 资源类型
     * @param details 资源详情
     */
    protected ScriptMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // createContext calls the overridable getDataVariables while the superclass constructor is
        // still running, so an override must not depend on fields of its own subclass.
        Map<String, Object> ctx = createContext(details);
        this.script = new ExtensibleScript(details, ctx);
    }

    /**
     * Returns the names bound as ConstReference placeholders in the script context.
     */
    protected List<String> getDataVariables() {
        return D.asList("src", "tar");
    }

    private Map<String, Object> createContext(Map<String, Object> details) {
        Map<String, Object> ctx = new HashMap<String, Object>(16);
        for(String var : getDataVariables()) {
            // Only placeholders are made here. ScriptMappingApplication puts the real objects
            // under the same names in the context used at run time.
            ctx.put(var, new ConstReference(var));
        }
        ctx.put("$src", new ConstReference("$src"));
        ctx.put("$tar", new ConstReference("$tar"));
        ctx.put("$this", new SelfConnection());

        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());
        // Dependency entries taken from details are added after all built-in functions.
        FunctionUtil.appendDepends(ctx, details);
        return ctx;
    }

    public final ExtensibleScript getScript() {
        return script;
    }

    /**
     * 脚本映射的解析器
     */
    public static final class ScriptMappingParser extends ResourceType {

        public ScriptMappingParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            // The new mapping keeps this parser as its resource type.
            return new ScriptMapping(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }

    }

    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
        // The node's application gets this definition and both connectors, and it evaluates the
        // shared script once per record.
        node.biz(new ScriptMappingApplication(this, $src, $tar));
    }

    @Override
    public void doMapping(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        ScriptMappingApplication.doMapping(this, $src, $tar, src, tar);
    }

}
