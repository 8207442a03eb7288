/*
 * Builds read-only flow diagram views of data flow runs and looks up resource details. Each open
 * method takes the same path: load the iscx_data_stream record, load its iscx_data_flow_define,
 * parse define_json_tag and take its diagram map. It then marks the node maps under define.nodes
 * with state, title and isStart, packs everything with buildHistoryDiagramParams and opens the
 * iscx_res_df_flow_diagram tab. The marks come from the stream's counter context, from a runtime
 * loaded for an error log or trace, or from caller values for a single node. Nodes are changed in
 * place inside the parsed diagram, so the marks reach the form through both details and define.
 */
package kd.isc.iscx.formplugin.res.df;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.DataFlowUtil;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;

public class DataFlowEditorUtil {

    /**
     * Scans nodes in order and returns the first whose id is equal to the given one. Equality is
     * type-sensitive, so an Integer id matches only an Integer value in the node. When nothing
     * matches, a new empty map is returned; writes to it change no node in the diagram.
     */
    public static Map<String, Object> findNode(Map<String, Object> define, Object id) {
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
        for (Map<String, Object> node : nodes) {
            if (id.equals(node.get("id"))) {
                return node;
            }
        }
        return new HashMap<String, Object>();
    }

    /**
     * 取得资源的查看使用模式下的应对使用详情
     */
    public static Map<String, Object> getResourceDetails(AbstractFormPlugin form) {
        // A custom parameter value of 0 means no id was passed, so the id kept in the page cache
        // under df_res_id is tried next.
        long id = D.l(form.getView().getFormShowParameter().getCustomParam("id"));
        if (id == 0) {
            id = D.l(form.getView().getPageCache().get("df_res_id"));
        }
        return getDetailsByResourceId(id);
    }


    public static Map<String, Object> getDetailsByResourceId(long id) {
        // Id 0 yields an empty map without loading anything.
        if (id == 0) {
            return new HashMap<String, Object>();
        }
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        return ResourceUtil.getMergedDetails(res);
    }


    public static void openDataFlowProcess(AbstractFormPlugin form, long dfInstId) {
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(dfInstId, "iscx_data_stream");
        long data_flow_def_id = data_stream.getLong("data_flow_def");
        DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(data_flow_def_id, "iscx_data_flow_define", "data_flow_id,define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow_define.getString("define_json_tag"));
        Map<String, Object> details = (Map<String, Object>) define_json_tag.get("diagram");
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");

        // A missing context parses to null, and prepareCounter then gives an empty list, which
        // leaves every node unmarked.
        Map<String, Object> context = (Map<String, Object>) Json.toObject(data_stream.getString("context_tag"));
        List<Map<String, Object>> counter = prepareCounter(context);
        for (Map<String, Object> node : nodes) {
            setStateAndTitle(node, counter);
        }
        // The stream id serves as both dfInstId and form_id, since the view is opened from the
        // stream record itself.
        Map<String, Object> params = buildHistoryDiagramParams(
                dfInstId, details, dfInstId, "iscx_data_stream", data_flow_define.getLong("data_flow_id"));
        FormOpener.showTabForm(form, "iscx_res_df_flow_diagram", String.format(ResManager.loadKDString("数据流实例-%s",
                "DataFlowEditorUtil_0", "isc-iscx-platform-formplugin", new Object[0]), data_stream.getString("number")), params, "");
    }


    public static void openDataFlowQueryDiagram(AbstractFormPlugin form, long data_stream_log_id, String entityType, String vueTitle, String state, int node_id) {
        DynamicObject error_log = BusinessDataServiceHelper.loadSingle(data_stream_log_id,
                entityType, "data_stream_id");
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(
                error_log.getLong("data_stream_id"), "iscx_data_stream", "data_flow_def,id,number");
        long data_flow_def_id = data_stream.getLong("data_flow_def");
        DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(data_flow_def_id, "iscx_data_flow_define", "data_flow_id,define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow_define.getString("define_json_tag"));
        Map<String, Object> details = (Map<String, Object>) define_json_tag.get("diagram");
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        // Only this one node is marked, with the caller's state and title, and it is flagged as
        // the start node; the other nodes keep their definition values.
        Map<String, Object> node = findNode(define, node_id);
        node.put("state", state);
        node.put("title", vueTitle);
        node.put("isStart", Boolean.TRUE);
        Map<String, Object> params = buildHistoryDiagramParams(
                data_stream.getLong("id"), details, data_stream_log_id,
                entityType, data_flow_define.getLong("data_flow_id"));
        FormOpener.showTabForm(form, "iscx_res_df_flow_diagram", String.format(ResManager.loadKDString("数据流失败日志图-%s",
                "DataFlowEditorUtil_1", "isc-iscx-platform-formplugin", new Object[0]),
                data_stream.getString("number")), params, "");
    }


    public static Map<String, Object> getDetailsByDataStream(DynamicObject data_stream) {
        DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(data_stream.getLong("data_flow_def"), "iscx_data_flow_define", "data_flow_id,define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow_define.getString("define_json_tag"));
        // Returns the parsed diagram as stored, with no run marks on its nodes.
        return (Map<String, Object>) define_json_tag.get("diagram");
    }


    public static void openDataFlowErrorLogDiagram(AbstractFormPlugin form, long data_stream_log_id) {
        DynamicObject error_log = BusinessDataServiceHelper.loadSingle(data_stream_log_id, "iscx_data_stream_log", "task_context_tag,data_stream_id");
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(
                error_log.getLong("data_stream_id"), "iscx_data_stream", "data_flow_def,id,number");
        long data_flow_def_id = data_stream.getLong("data_flow_def");
        DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(data_flow_def_id, "iscx_data_flow_define", "data_flow_id,define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow_define.getString("define_json_tag"));
        Map<String, Object> details = (Map<String, Object>) define_json_tag.get("diagram");
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
        // The runtime is rebuilt from the log record, so the diagram shows node states as of that
        // failure.
        FlowRuntime runtime = RuntimeUtil.loadErrorLogRuntime(data_stream_log_id);
        buildNodesByRuntime(nodes, runtime);
        Map<String, Object> params = buildHistoryDiagramParams(
                data_stream.getLong("id"), details, data_stream_log_id,
                "iscx_data_stream_log", data_flow_define.getLong("data_flow_id"));

        FormOpener.showTabForm(form, "iscx_res_df_flow_diagram", String.format(ResManager.loadKDString("数据流失败日志图-%s",
                "DataFlowEditorUtil_1", "isc-iscx-platform-formplugin", new Object[0]),
                data_stream.getString("number")), params, "");
    }


    /**
     * Each node's id is looked up as a string in the runtime's trace info. The title is the whole
     * trace map as pretty JSON, with null values kept, so every key shows even when it is empty.
     */
    private static void buildNodesByRuntime(List<Map<String, Object>> nodes, FlowRuntime runtime) {
        for (Map<String, Object> node : nodes) {
            Map<String, Object> traceInfo = DataFlowNodeExecutionSync.getTraceInfo(runtime, D.s(node.get("id")));
            node.put("state", traceInfo.get("state"));
            node.put("isStart", D.x(traceInfo.get("is_start")));
            node.put("title", JSON.toJSONString(traceInfo,
                    SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        }
    }


    public static void openDataFlowTraceDiagram(AbstractFormPlugin form, String entityType, long data_stream_trace_id, long data_stream_id) {
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(data_stream_id, "iscx_data_stream", "data_flow_def,id,number");
        DynamicObject data_flow_define = BusinessDataServiceHelper.loadSingle(data_stream.getLong("data_flow_def"), "iscx_data_flow_define",
                "data_flow_id,define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow_define.getString("define_json_tag"));
        Map<String, Object> details = (Map<String, Object>) define_json_tag.get("diagram");
        // Node marks come from the runtime loaded for this trace id, and the trace id is also
        // passed as form_id.
        buildRuntimeDefine(data_stream_trace_id, details);
        Map<String, Object> params = buildHistoryDiagramParams(
                data_stream.getLong("id"), details, data_stream_trace_id, entityType,
                data_flow_define.getLong("data_flow_id"));
        FormOpener.showTabForm(form, "iscx_res_df_flow_diagram", String.format(
                ResManager.loadKDString("数据流明细图-%s", "DataFlowEditorUtil_4", "isc-iscx-platform-formplugin", new Object[0]), data_stream.getString("number")), params, "");
    }

    private static void buildRuntimeDefine(long data_stream_trace_id, Map<String, Object> details) {
        Map<String, Object> define = (Map<String, Object>) details.get("define");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) define.get("nodes");
        FlowRuntime runtime = RuntimeUtil.loadTraceRuntime(data_stream_trace_id);
        buildNodesByRuntime(nodes, runtime);
    }


    /**
     * id is the data flow id, dfInstId the stream id, and form_id with entityType names the record
     * the view was opened from. readOnly and isHistory are always true.
     */
    public static Map<String, Object> buildHistoryDiagramParams(long dfInstId, Map<String, Object> details, long form_id, String entityType, long id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);

        params.put("dfInstId", dfInstId);
        params.put("form_id", form_id);
        params.put("entityType", entityType);
        // 不让改
        params.put("readOnly", Boolean.TRUE);
        // 资源详情
        params.put("details", details);
        // 数据流定义
        params.put("define", details.get("define"));
        // 历史模式
        params.put("isHistory", Boolean.TRUE);
        return params;
    }

    private static List<Map<String, Object>> prepareCounter(Map<String, Object> context) {
        if (context == null) {
            return Collections.emptyList();
        }
        return (List<Map<String, Object>>) context.get("counter");
    }

    /**
     * Uses the first counter entry whose id string equals the node's id and stops there; a node
     * with no matching entry keeps its existing state and title.
     */
    private static void setStateAndTitle(Map<String, Object> node, List<Map<String, Object>> counter) {
        for (Map<String, Object> c : counter) {
            if (D.s(c.get("id")).equals(D.s(node.get("id")))) {
                node.put("state", buildState(c));
                node.put("title", buildTitle(c));
                break;
            }
        }
    }

    /**
     * The ommited count is read but plays no part in the result. For example, completed 3, failed
     * 0 and terminated 0 give completed, while completed 0, failed 2 and terminated 0 give failed.
     * All counts at 0 give unexecuted, and completed 1 with failed 1 gives other.
     */
    private static String buildState(Map<String, Object> c) {
        int completed = D.i(c.get("completed"));
        int ommited = D.i(c.get("ommited"));
        int failed = D.i(c.get("failed"));
        int terminated = D.i(c.get("terminated"));
        if (completed == 0 && terminated == 0 && failed > 0) {
            return "failed";
        }
        if (failed == 0 && terminated == 0 && completed > 0) {
            return "completed";
        }
        if ((failed + completed + terminated) == 0) {
            return "unexecuted";
        }
        return "other";
    }

    private static String buildTitle(Map<String, Object> c) {
        int elapsed = D.i(c.get("elapsed"));
        int completed = D.i(c.get("completed"));
        int ommited = D.i(c.get("ommited"));
        int failed = D.i(c.get("failed"));
        int terminated = D.i(c.get("terminated"));
        StringBuilder sb = new StringBuilder();
        // A node with no completed, failed or terminated runs gets only the not-executed text,
        // whatever its elapsed or ommited values are.
        if ((completed + failed + terminated) == 0) {
            return ResManager.loadKDString("未执行", "DataFlowEditorUtil_5",
                    "isc-iscx-platform-formplugin", new Object[0]);
        }
        // An elapsed value of 0 or less is shown as 0.01, so an executed node never shows zero
        // time. For example, elapsed 120, completed 5, ommited 2 and failed 1 give three lines:
        // total 120 ms, completed 5 with ignored 2, then failed 1.
        sb.append(ResManager.loadKDString("总耗时：", "DataFlowEditorUtil_6", "isc-iscx-platform-formplugin", new Object[0])).append(elapsed > 0 ? String.valueOf(elapsed) : "0.01")
                .append(ResManager.loadKDString("毫秒", "DataFlowEditorUtil_12", "isc-iscx-platform-formplugin", new Object[0]))
                .append("\r\n");
        if (completed > 0) {
            sb.append(ResManager.loadKDString("完成次数：", "DataFlowEditorUtil_8", "isc-iscx-platform-formplugin", new Object[0]))
                    .append(completed);
            // The ignored count is only shown beside a completed count, so omissions on a node
            // with no completions are not shown.
            if (ommited > 0) {
                sb.append('，');
                sb.append(String.format(ResManager.loadKDString("结果忽略次数：%s", "DataFlowEditorUtil_9",
                        "isc-iscx-platform-formplugin", new Object[0]), ommited));
            }
            sb.append("\r\n");
        }
        if (failed > 0) {
            sb.append(ResManager.loadKDString("失败次数：", "DataFlowEditorUtil_10", "isc-iscx-platform-formplugin", new Object[0]))
                    .append(failed).append("\r\n");
        }
        if (terminated > 0) {
            sb.append(ResManager.loadKDString("撤销次数：", "DataFlowEditorUtil_11", "isc-iscx-platform-formplugin", new Object[0]))
                    .append(terminated).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Passes the call through to DataFlowUtil unchanged.
     */
    public static List<Map<String, Object>> getResourceSystems(long resource_id) {
        return DataFlowUtil.getResourceSystems(resource_id);
    }

}
