/*
 * Runs a compiled load script once per batch of rows and copies the script's result back into each
 * row's output. doBatch gathers every row's input map into a list and builds a script context from
 * the connection and that list. It adds the stream context and an ExecuteUpdate, then evaluates
 * the script held by the ScriptBatchLoad resource. A Map result is merged into every row, a List
 * result is merged row by row by position, null leaves outputs untouched, and any other result
 * throws IscBizException. Breakpoint attach and detach are passed to the script's program.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataBatchScriptWriter;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

class ScriptBatchLoadApplication extends AbstractDataBatchConsumerApplication implements DebuggerAction {
    /**
     * Source of the compiled script that doBatch evaluates and that the breakpoint hooks attach
     * to.
     */
    private ScriptBatchLoad res;

    ScriptBatchLoadApplication(ScriptBatchLoad res, Connector connector, int batchSize) {
        super(connector, res, batchSize);
        this.res = res;
    }

    @Override
    public void doBatch(DataStream stream, ConnectionWrapper cn, List<Data> batch) {
        // Input maps are collected in batch order, and that order is what lets a List response be
        // matched back to rows by index.
        List<Map<String, Object>> _tars = collectInput(batch);

        Map<String, Object> ctx = DataBatchScriptWriter.prepareContext(cn, _tars, null, null);
        DataTaskUtil.appendStreamContext(stream, ctx);
        // Put after appendStreamContext, so this entry replaces any execute_update key the stream
        // context may have added.
        ctx.put("execute_update", new ExecuteUpdate(false));
        Object resp = res.getScript().eval(ctx);
        // A null result is allowed and leaves every row's output unchanged.
        if (resp == null) {
            return;
        }

        if (resp instanceof Map) {
            handleResponse(batch, (Map) resp);
        } else if (resp instanceof List) {
            handleResponse(batch, (List) resp);
        } else {
            /*
            脚本批量加载应该返回List<Map>表示目标数据每一行的处理结果，但实际返回的是：%s
             */
            throw new IscBizException(String.format(ResManager.loadKDString("脚本批量加载应该返回List<Map>表示目标数据每一行的处理结果，但实际返回的是：%s",
                "ScriptBatchLoadApplication_2", "isc-iscx-platform-core", new Object[0]), resp.getClass().getName()));
        }
    }

    /**
     * 这是脚本返回的针对整个列表的Map结果，此时把该结果赋予每一条数据的处理结果
     * @param batch
     * @param resp
     */
    private void handleResponse(List<Data> batch, Map<String, Object> resp) {
        // The same map is merged into every row: with 3 rows and a response {ok=true}, each of the
        // 3 outputs gains ok=true, and keys already in an output are overwritten.
        for (Data row : batch) {
            row.getOutput().putAll(resp);
        }
    }

    private List<Map<String, Object>> collectInput(List<Data> batch) {
        List<Map<String, Object>> _tars = new ArrayList<>(batch.size());
        for (Data row : batch) {
            _tars.add(row.getInput());
        }
        return _tars;
    }

    private void handleResponse(List<Data> batch, List<Map<String, Object>> resp) {
        // Lengths must match exactly: 5 rows and 5 results merge result i into row i, while 5 rows
        // and 4 results throw before any output has been changed.
        if (resp.size() == batch.size()) {
            for (int i = 0; i < resp.size(); i++) {
                batch.get(i).getOutput().putAll(resp.get(i));
            }
        } else {
            /*
            脚本批量加载返回处理结果行数与目标数据行数不一致。
             */
            throw new IscBizException(
                ResManager.loadKDString("脚本批量加载返回处理结果行数与目标数据行数不一致。",
                "ScriptBatchLoadApplication_1", "isc-iscx-platform-core", new Object[0]));
        }
    }

    @Override
    public void onAttachBreakpoint() {
        // Breakpoints go on the program of the same Script instance that doBatch evaluates.
        InlineScriptDebuggerAction.onAttachBreakpoint(res.getScript().getProgram());
    }

    @Override
    public void onDetachBreakpoint() {
        InlineScriptDebuggerAction.onDetachBreakpoint(res.getScript().getProgram());
    }
}
