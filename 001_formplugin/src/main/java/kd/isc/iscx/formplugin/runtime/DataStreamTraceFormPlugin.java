package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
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
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;

/**
 * 数据流追踪详情
 */
public class DataStreamTraceFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The id is read from the bound entity before dispatch, but only the flow_diagram branch
        // uses it.
        long id = getModel().getDataEntity().getLong("id");
        if ("flow_diagram".equals(args.getOperateKey())) {
            openDiagram(id);
        } else if ("show_data_stream".equals(args.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream", "id", getModel().getDataEntity().getLong("data_stream_id"));
        }
    }

    private void openDiagram(long id) {
        // FiberTask opens the trace diagram for this record and its stream. StreamTask opens the
        // query diagram in the "completed" state at the start node. Other types open nothing. The
        // type is re-read from the model on each check.
        if ("FiberTask".equals(getTaskType())){
            DataFlowEditorUtil.openDataFlowTraceDiagram(this, "iscx_data_stream_trace", id, getModel().getDataEntity().getLong("data_stream_id"));
        } else if ("StreamTask".equals(getTaskType())) {
            DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_trace", getModel().getDataEntity().getString("data_tag"),"completed",findNodeId());
        }
    }

    private int findNodeId() {
        // data_tag holds a JSON object; for {"startNodeId": 3} the result is 3.
        String data_tag = getModel().getDataEntity().getString("data_tag");
        Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
        return D.i(stream_task_context.get("startNodeId"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The record is loaded only for a positive pk_id. Otherwise the model keeps whatever data
        // the form was opened with.
        long pk_id = D.l(params.get("pk_id"));
        if (D.l(pk_id) > 0) {
            initData(pk_id);
        }
        // The type is read after initData so that the value just copied from the stored record is
        // used.
        String type = getTaskType();
        if ("FiberTask".equals(type)) {
            long id = D.l(getModel().getValue("id"));
            FlowRuntime runtime = RuntimeUtil.loadTraceRuntime(id);
            Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
            DynamicObjectCollection entries = getModel().getEntryEntity("variables");
            // The grid is cleared first so that binding again does not append a second set of
            // rows.
            entries.clear();
            int i = 0;
            for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
                Variable value = entry.getValue();
                AbstractDataModel dataModel = (AbstractDataModel) value.getAttribute("data_model");
                DynamicObject object = entries.addNew();
                // seq starts at 0 and follows the iteration order of the flow's variable map.
                object.set("seq", i++);
                object.set("id", dataModel.getId());
                // The full resource record is loaded once per variable to fill the reference
                // field.
                object.set("resource", BusinessDataServiceHelper.loadSingle(dataModel.getId(), "iscx_resource"));
                object.set("number", dataModel.getNumber());
                object.set("name", dataModel.getName());
                object.set("system", dataModel.getSystemInfo().getName());
                object.set("catalog", dataModel.getCatalogName());
                @SuppressWarnings("unchecked")
                Map<String, Object> varValue = (Map<String, Object>) runtime.get(value.getName());
                // var_data holds a digest built for the data model, while var_data_tag holds the
                // full JSON, shortened by StringUtil.trim to 16 * 1024 (16384).
                object.set("var_data", DataStreamLogFormPlugin.getDigest(dataModel.getId(), varValue));
                String stringVarValue = Json2.toString(varValue);
                object.set("var_data_tag", StringUtil.trim(stringVarValue, 16 * 1024));
            }
            // Refreshes the grid so the rows added to the model are shown.
            getView().updateView("variables");
        } else if ("StreamTask".equals(type)) {
            String data_tag = getModel().getDataEntity().getString("data_tag");
            // Keys read from the context are query (the data model id), connector, params,
            // startNodeId and total.
            Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
            long data_model_id = D.l(stream_task_context.get("query"));
            // Only the id field is loaded, which is enough to set the reference fields.
            DynamicObject data_model = BusinessDataServiceHelper.loadSingle("iscx_resource", "id",
                    new QFilter[]{new QFilter("id", "=", data_model_id)});
            getModel().setValue("data_model", data_model);
            long connector_id = D.l(stream_task_context.get("connector"));
            DynamicObject connector = BusinessDataServiceHelper.loadSingle("iscx_connector", "id",
                    new QFilter[]{new QFilter("id", "=", connector_id)});
            getModel().setValue("connector", connector);
            Map<String, Object> query_params = (Map<String, Object>) stream_task_context.get("params");
            getModel().setValue("query_params", DataStreamLogFormPlugin.getQueryDigest(data_model_id, query_params));
            String stringVarValue = Json2.toString(query_params);
            getModel().setValue("query_params_tag", StringUtil.trim(stringVarValue, 16 * 1024));
            getModel().setValue("node_id", stream_task_context.get("startNodeId"));
            getModel().setValue("total", stream_task_context.get("total"));
        }
        // Resets the changed flag so that values filled in during binding are not counted as user
        // edits.
        getModel().setDataChanged(false);
    }

    private String getTaskType() {
        return getModel().getDataEntity().getString("type");
    }

    /**
     * Copies each property of the form's entity type from the stored trace record by the same
     * name, so the form's fields must match the record's property names.
     */
    private void initData(long pk_id) {
        DynamicObject data_stream = BusinessDataServiceHelper.loadSingle(pk_id, "iscx_data_stream_trace");
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            getModel().setValue(property.getName(), data_stream.get(property.getName()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Links the "resource" and "data_model" fields to the resource detail viewer.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "resource", "data_model");
    }
}
