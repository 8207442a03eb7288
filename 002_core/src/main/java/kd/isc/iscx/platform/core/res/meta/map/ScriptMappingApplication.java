/*
 * Executes a ScriptMapping for one record. Each call builds a new context holding $src, $tar,
 * $this, $src_service, $tar_service and the src and tar records, then evaluates the mapping's
 * script against it. In a flow, invoke also adds the stream's context and, if the script has
 * marked tar as ignored, stops the current fiber. doMapping does the same evaluation without flow
 * handling. Breakpoint attach and detach are passed on to the script.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * ISCX平台中脚本映射节点的执行应用。
 *
 */
public class ScriptMappingApplication extends AbstractMappingApplication implements DebuggerAction {

    /**
     * The definition that owns the script evaluated on each invoke.
     */
    private ScriptMapping res;

    /**
     * 脚本映射节点的执行应用构造
     * 
     * @param res 映射定义
     * @param $src 源端连接器
     * @param $tar 目标端连接器
     */
    protected ScriptMappingApplication(ScriptMapping res, Connector $src, Connector $tar) {
        super(res, $src, $tar);
        this.res = res;
    }

    @Override
    protected void invoke(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        Map<String, Object> ctx = createContext($src, $tar, src, tar);
        DataTaskUtil.appendStreamContext(e, ctx);
        res.getScript().eval(ctx);
        // The check follows eval because only the script can mark tar as ignored; stopping the
        // fiber ends processing of this record.
        if (MarkedReader.isIgnored(tar)) {
            FiberTask.stopCurrentFiber(e);
        }
    }

    /**
     * Has no Execution, so no stream context is added and an ignored tar does not stop anything.
     */
    public static void doMapping(ScriptMapping res, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        Map<String, Object> ctx = createContext($src, $tar, src, tar);
        res.getScript().eval(ctx);
    }

    private static Map<String, Object> createContext(ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar) {
        Map<String, Object> ctx = createMappingContext($src, $tar);
        ctx.put("src", src);
        ctx.put("tar", tar);
        return ctx;
    }

    /**
     * Shared with ScriptMappingXApplication, so both record modes get the same connection and
     * service bindings, and each caller adds its own data variables.
     */
    protected static Map<String, Object> createMappingContext(ConnectionWrapper $src, ConnectionWrapper $tar) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("$src", $src);
        ctx.put("$tar", $tar);
        ctx.put("$this", new SelfConnection());

        // Each ServiceInvoker is built on the same connection wrapper that is bound as $tar or
        // $src.
        ctx.put("$tar_service", new ServiceInvoker($tar, null));
        ctx.put("$src_service", new ServiceInvoker($src, null));
        return ctx;
    }

    @Override
    public void onAttachBreakpoint() {
        // The script belongs to the definition, so attaching a breakpoint affects every
        // application built from the same ScriptMapping.
        res.getScript().onAttachBreakpoint();
    }

    @Override
    public void onDetachBreakpoint() {
        res.getScript().onDetachBreakpoint();
    }

}
