/*
 * Runs a ScriptMappingX over one batch. doBatch collects the input and output maps of each Data
 * into parallel lists and opens the source connection and then the target connection. It builds
 * the context from ScriptMappingApplication.createMappingContext plus _srcs and _tars, adds the
 * stream context, and evaluates the script once for the whole batch. Static doMapping does the
 * same with connections and lists given by the caller, without stream context. Breakpoint calls
 * are passed on to the definition's script.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

public class ScriptMappingXApplication extends AbstractBatchApplication implements DebuggerAction {

    /**
     * Definition supplying the shared script.
     */
    private ScriptMapping res;
    /**
     * Connectors that doBatch opens fresh connections from for each batch.
     */
    private Connector $src;
    private Connector $tar;

    protected ScriptMappingXApplication(ScriptMapping res, Connector $src, Connector $tar, int batchSize) {
        super(res, batchSize);
        // Both connectors are checked against the definition before they are stored.
        AbstractMappingApplication.checkConnectors(res, $src, $tar);
        this.res = res;
        this.$src = $src;
        this.$tar = $tar;
    }

    @SuppressWarnings("resource")
    @Override
    public void doBatch(DataStream stream, List<Data> values) {
        // 获取数据变量
        List<Map<String, Object>> _srcs = getSrcList(values);
        // Both lists are filled in the order of values, so index i of _srcs and index i of _tars
        // belong to the same Data.
        List<Map<String, Object>> _tars = getTarList(values);

        // The nested try-with-resources closes the target connection before the source connection,
        // and closes both even when eval throws.
        try (ConnectionWrapper $src = this.$src.getConnection()) {
            try (ConnectionWrapper $tar = this.$tar.getConnection()) {
                Map<String, Object> ctx = createContext($src, $tar, _srcs, _tars);
                DataTaskUtil.appendStreamContext(stream, ctx);
                res.getScript().eval(ctx);
            }
        }
    }

    private List<Map<String, Object>> getTarList(List<Data> values) {
        List<Map<String, Object>> _tars = new ArrayList<Map<String, Object>>(values.size());
        for(Data i : values) {
            _tars.add(i.getOutput());
        }
        return _tars;
    }

    private List<Map<String, Object>> getSrcList(List<Data> values) {
        List<Map<String, Object>> _srcs = new ArrayList<Map<String, Object>>(values.size());
        for(Data i : values) {
            _srcs.add(i.getInput());
        }
        return _srcs;
    }

    /**
     * Connections are the caller's responsibility here; this method neither opens nor closes them.
     */
    public static void doMapping(ScriptMapping res, ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        Map<String, Object> ctx = createContext($src, $tar, _srcs, _tars);
        res.getScript().eval(ctx);
    }

    private static Map<String, Object> createContext(ConnectionWrapper $src, ConnectionWrapper $tar, List<Map<String, Object>> _srcs, List<Map<String, Object>> _tars) {
        Map<String, Object> ctx = ScriptMappingApplication.createMappingContext($src, $tar);
        ctx.put("_srcs", _srcs);
        ctx.put("_tars", _tars);
        return ctx;
    }

    @Override
    public void onAttachBreakpoint() {
        // Affects the script shared by every application built from this definition.
        this.res.getScript().onAttachBreakpoint();
    }

    @Override
    public void onDetachBreakpoint() {
        this.res.getScript().onDetachBreakpoint();
    }

}
