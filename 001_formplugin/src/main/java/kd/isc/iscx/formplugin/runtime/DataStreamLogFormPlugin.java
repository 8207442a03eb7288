/*
 * Shows one data stream log record. Before binding, it can load the record named by the pk_id
 * custom parameter by copying every property by name. It then fills display-only fields according
 * to task_type. For FiberTask it rebuilds the variables entry from the error-log runtime. For
 * StreamTask it parses the stored task context JSON into data model, connector, query parameters
 * and total. Operation handlers open the flow diagram, the parent data stream, a text download or
 * the viewer for the node's resource. The static digest helpers render a resource's digest_format
 * script against a data map.
 */
package kd.isc.iscx.formplugin.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;

public class DataStreamLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Key of the current log record, used by both the diagram and the download operations.
        long id = getModel().getDataEntity().getLong("id");
        if ("flow_diagram".equals(args.getOperateKey())) {
            openDiagram(id);

        } else if ("show_data_stream".equals(args.getOperateKey())) {
            // Opens the data stream list filtered to the single parent stream of this log.
            FormOpener.showList(this, "iscx_data_stream", "id", getModel().getDataEntity().getLong("data_stream_id"));

        } else if ("download_txt".equals(args.getOperateKey())) {
            DataStreamLogListPlugin.download(getView(), id);

        } else if ("show_node_details".equals(args.getOperateKey())) {
            // The node key is stored as text and converted with D.i to find the node in the parent
            // stream's flow definition; that node's details.resource.id is the resource whose
            // viewer opens.
            String node_id = getModel().getDataEntity().getString("node");
            long data_stream_id = getModel().getDataEntity().getLong("data_stream_id");
            DynamicObject o = BusinessDataServiceHelper.loadSingle(data_stream_id, "iscx_data_stream");

            Map<String, Object> detailsByDataStream = DataFlowEditorUtil.getDetailsByDataStream(o);
            Map<String, Object> define = (Map) ResourceUtil.getValue(detailsByDataStream, "define");
            Map<String, Object> node = DataFlowEditorUtil.findNode(define, D.i(node_id));
            long resource_id = D.l(ResourceUtil.getValue(node, "details", "resource", "id"));
            ResourceEditorUtil.openResourceViewer1(resource_id, this);

        }
    }

    private void openDiagram(long id) {
        // Only FiberTask and StreamTask open a diagram, and the comparison is case-sensitive;
        // other types do nothing here.
        if ("FiberTask".equals(getTaskType())) {
            DataFlowEditorUtil.openDataFlowErrorLogDiagram(this, id);

        } else if ("StreamTask".equals(getTaskType())) {
            DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_log",
                    getModel().getDataEntity().getString("data_tag"), "failed",
                    getModel().getDataEntity().getInt("node"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // When a positive pk_id is passed, that record is copied into the model first, so the
        // task_type read below comes from the loaded record.
        long pk_id = D.l(params.get("pk_id"));
        if (D.l(pk_id) > 0) {
            initData(pk_id);
        }

        String type = getTaskType();

        // The diagram button is hidden only for BatchTask, compared case-insensitively.
        getView().setVisible(!"BatchTask".equalsIgnoreCase(type), "flow_diagram");

        // 根据任务类型自动填充字段值（字段仅用作显示，非编辑）
        if ("FiberTask".equals(type)) {
            long id = D.l(getModel().getValue("id"));
            FlowRuntime runtime = RuntimeUtil.loadErrorLogRuntime(id);
            Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
            DynamicObjectCollection entries = getModel().getEntryEntity("variables");
            // Clearing first keeps a rebind from appending duplicate variable rows.
            entries.clear();
            int i = 0;
            for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
                Variable value = entry.getValue();
                AbstractDataModel dataModel = (AbstractDataModel) value.getAttribute("data_model");
                DynamicObject object = entries.addNew();
                // seq counts from 0 in the iteration order of the flow's variable map.
                object.set("seq", i++);
                object.set("id", dataModel.getId());
                object.set("resource",
                        BusinessDataServiceHelper.loadSingle(dataModel.getId(), "iscx_resource"));
                object.set("number", dataModel.getNumber());
                object.set("name", dataModel.getName());
                object.set("system", dataModel.getSystemInfo().getName());
                object.set("catalog", dataModel.getCatalogName());

                // Each variable's current value is read from the runtime by its name and treated
                // as a map, which feeds both the digest and the JSON text.
                Map<String, Object> varValue = (Map<String, Object>) runtime.get(value.getName());
                object.set("var_data", getDigest(dataModel.getId(), varValue));
                String stringVarValue = JSON.toJSONString(varValue, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue);
                // var_data_tag keeps the pretty-printed JSON with null entries, cut by
                // StringUtil.trim to 16384 characters.
                object.set("var_data_tag", StringUtil.trim(stringVarValue, 16384));
            }
            getView().updateView("variables");

        } else if ("StreamTask".equals(type)) {
            String task_context_tag = getModel().getDataEntity().getString("task_context_tag");
            Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(task_context_tag);
            // The context's "query" key holds the data model resource id and "connector" holds the
            // connector id; each is loaded as a reference for its field.
            long data_model_id = D.l(stream_task_context.get("query"));
            DynamicObject data_model = BusinessDataServiceHelper.loadSingle("iscx_resource", "id",
                    new QFilter[] { new QFilter("id", "=", data_model_id) });
            getModel().setValue("data_model", data_model);

            long connector_id = D.l(stream_task_context.get("connector"));
            DynamicObject connector = BusinessDataServiceHelper.loadSingle("iscx_connector", "id",
                    new QFilter[] { new QFilter("id", "=", connector_id) });
            getModel().setValue("connector", connector);

            Map<String, Object> query_params = (Map<String, Object>) stream_task_context.get("params");
            // The digest is built from the input resource of the data model; see getQueryDigest.
            getModel().setValue("query_params", getQueryDigest(data_model_id, query_params));

            String stringVarValue = JSON.toJSONString(query_params, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue);

            getModel().setValue("query_params_tag", StringUtil.trim(stringVarValue, 16384));
            // Values below -1 are raised to -1, so -5 shows as -1 while 0 and positive totals pass
            // through unchanged.
            getModel().setValue("total", Math.max(-1, D.i(stream_task_context.get("total"))));
        }

        // 打开表单，数据被变更的默认值设置为 false
        getModel().setDataChanged(false);

    }

    private String getTaskType() {
        return getModel().getDataEntity().getString("task_type");
    }

    public static String getQueryDigest(long data_model_id, Map<String, Object> query_params) {
        Map<String, Object> detailsByResId = ResourceUtil.getDetailsByResId(data_model_id);
        // Looks up the data model's details and uses the id at input.id as the resource whose
        // digest_format renders the query parameters.
        return getDigest(D.l(ResourceUtil.getValue(detailsByResId, "input", "id")), query_params);
    }

    private void initData(long pk_id) {
        // Each property of this form's entity type is copied by name from the loaded log record,
        // so the two must share property names.
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(pk_id, "iscx_data_stream_log");
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        for (final IDataEntityProperty property : properties) {
            getModel().setValue(property.getName(), data_stream.get(property.getName()));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Binds the resource and data_model fields to the resource details viewer.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "resource", "data_model");
    }

    public static String getDigest(long resourceId, Map<String, Object> data) {
        // A null map is replaced by an empty one, so the script still evaluates, just with no
        // variables.
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        Map<String, Object> details = ResourceUtil.getDetailsByResId(resourceId);
        // The resource's digest_format text is wrapped as $$("...") and compiled as a script. It
        // is then evaluated with the data map as its variables, and the result is returned as a
        // string through D.s.
        String digest_format = "$$(\"" + D.s(details.get("digest_format")) + "\")";
        return D.s(Script.compile(digest_format).eval(data));
    }

}
