/*
 * Per-row consumer that evaluates the ScriptLoad script against one target map and returns the
 * script's result as that row's outcome. invoke builds a context from the connection and the row
 * and appends the execution's stream context. It then adds an ExecuteUpdate and an
 * InvokeHandlerClass, evaluates the script and normalises the result through handleResponse.
 * Breakpoint hooks forward to the program of the same script.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.TargetScriptWriter;
import kd.isc.iscb.platform.core.sf.func.InvokeHandlerClass;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public final class ScriptLoadApplication extends AbstractDataConsumerApplication implements DebuggerAction {
    private ScriptLoad res;

    public ScriptLoadApplication(ScriptLoad res, Connector c) {
        super(c, res);
        this.res = res;
    }

    /**
     * Nothing to do here, because the script is already compiled when the ScriptLoad resource is
     * parsed.
     */
    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public Map<String, Object> invoke(Execution e, ConnectionWrapper cn, Map<String, Object> tar) {
        Map<String, Object> ctx = TargetScriptWriter.prepareContext(cn, tar, null, null);
        DataTaskUtil.appendStreamContext(e, ctx);
        ctx.put("execute_update", new ExecuteUpdate(false));
        // Both entries are put after appendStreamContext, so they override any keys of the same
        // name that it added.
        ctx.put("InvokeHandlerClass", new InvokeHandlerClass());
        Object resp = res.getScript().eval(ctx);
        return handleResponse(resp);
    }

    private static Map<String, Object> handleResponse(Object resp) {
        // null becomes an immutable empty map, so a caller must not write into the returned map in
        // that case.
        if (resp == null) {
            return Collections.emptyMap();
        } else if (resp instanceof Map) {
            // The script's own map is returned as it is, with no copy made.
            return (Map) resp;
        } else {
            /*
            脚本加载节点应该返回Map指示对目标数据的处理结果，但实际返回的是：%s
             */
            throw new IscBizException(String.format(ResManager.loadKDString("脚本加载节点应该返回Map指示对目标数据的处理结果，但实际返回的是：%s",
                "ScriptLoadApplication_1", "isc-iscx-platform-core", new Object[0]), resp.getClass().getName()));
        }
    }

    @Override
    public void onAttachBreakpoint() {
        InlineScriptDebuggerAction.onAttachBreakpoint(res.getScript().getProgram());
    }

    @Override
    public void onDetachBreakpoint() {
        InlineScriptDebuggerAction.onDetachBreakpoint(res.getScript().getProgram());
    }
}
