/*
 * Edits a "DataExtract.ScriptQuery" resource, which holds a query script, an input model, an
 * output row model, a timestamp field and dependency lists. Click handlers open either a
 * single-field picker over the output model's fields or the script editor. Each opened form
 * carries an action id ("ts_field" or "get_script"), and closedCallBack matches that id to write
 * the returned value back into the form model. bindResourceDetails loads stored details into the
 * model and collectResourceDetails reads the same keys back out, so a key added to one must be
 * added to the other.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

public class ScriptQueryFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        // The resource type key this editor handles, returned to the base editor class.
        return "DataExtract.ScriptQuery";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btn_open_script_editor" });
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "function_ref");
        ResourceEditorUtil.bindResourceSelector(this, "output");
        Map<String, Object> openResSelectorParams = new HashMap<String, Object>();
        openResSelectorParams.put("showAddButton", Boolean.TRUE);
        openResSelectorParams.put("addResType", "DataModel.Struct");
        // The input selector gets extra parameters, showAddButton and addResType, so it can offer
        // adding a new resource of type "DataModel.Struct"; the output selector above is bound
        // without them.
        ResourceEditorUtil.bindResourceSelector(this, null, openResSelectorParams, "input");
        // "ts_field" is a text field, not a button, and its click is routed through click below to
        // open the field picker.
        this.addClickListeners(new String[] { "ts_field" });
    }

    @Override
    protected void lockModel() {
        // Once the model is locked, the input and output resource fields can no longer be changed.
        this.getView().setEnable(Boolean.FALSE, new String[] { "input", "output" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // The text field and the button share this handler, so sources are told apart first by
        // control type and then by key.
        if (src instanceof TextEdit) {
            if ("ts_field".equals(((TextEdit)src).getKey())) {
                this.showTsFieldSelectForm();
            }
        } else if (src instanceof Button) {
            if ("btn_open_script_editor".equals(((Button)src).getKey())) {
                this.openScriptEditor();
            }
        }

    }

    private void showTsFieldSelectForm() {
        long outputId = this.getModel().getDataEntity().getLong("output_id");
        // An output_id of 0 means no output row model is chosen yet, so there are no fields to
        // pick from; the tip asks the user to choose one and stays for 5000 ms.
        if (outputId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择 ”输出结果行描述“ 模型。", "ScriptQueryFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), 5000);
        } else {
            Resource resource = ResourceUtil.getResource(outputId);
            // The chosen output resource is cast to AbstractDataModel to read the fields of its
            // data type.
            List<Field> fields = ((AbstractDataModel)resource).getDataType().getFields();
            if (fields.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("【输出结果行描述】没有字段可选，请检查。", "ScriptQueryFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
            } else {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("resourceId", outputId);
                // The picker is opened in single mode so it returns one field, and the "ts_field"
                // action id routes that result to closedCallBack.
                param.put("single", Boolean.TRUE);
                FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择时间戳字段", "ScriptQueryFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), param, "ts_field");
            }

        }
    }

    private void openScriptEditor() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The keys cross over: the editor's "remark" is filled from the model's "script" field and
        // its "script" from "script_tag". closedCallBack reverses the same mapping, so both sides
        // must change together.
        params.put("remark", this.getModel().getValue("script"));
        params.put("script", this.getModel().getValue("script_tag"));
        params.put("billStatus", this.getView().getFormShowParameter().getStatus());
        params.put("env", "data_copy_query_script");
        Map<String, String> dataModelVars = new HashMap<String, String>();
        // For the editor tips, the script variable "params" is mapped to the "input" model field.
        dataModelVars.put("params", "input");
        ScriptEditorUtil.setScriptEditorTips(this, params, Arrays.asList("params", "$src"), dataModelVars, false);
        FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptQueryFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), params, "get_script");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Resource selector closes are handed to ResourceEditorUtil before this form's own action
        // ids are checked.
        ResourceEditorUtil.closedResourceSelector(this, e);
        String actionId = e.getActionId();
        if ("get_script".equals(actionId)) {
            Map<String, Object> params = (Map)e.getReturnData();
            // Null return data leaves script and script_tag unchanged.
            if (params != null) {
                this.getModel().setValue("script", params.get("remark"));
                this.getModel().setValue("script_tag", params.get("script"));
                // Refreshes the script_tag control so the new script shows.
                this.getView().updateView("script_tag");
            }
        } else if ("ts_field".equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData instanceof List) {
                // Only the first entry is read, which matches the single-selection picker; its
                // "fullnumber" becomes the stored timestamp field.
                Map<String, Object> data = (Map)((List)returnData).get(0);
                this.getModel().setValue("ts_field", data.get("fullnumber"));
            }
        }

    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = this.getModel();
        model.setValue("ts_field", details.get("ts_field"));
        ScriptEditorUtil.bindDataModel2(details, model);
        // This runs after bindDataModel2, so the default input step sees the data models just
        // bound from details.
        DataQueryUtil.setDefaultInputModel(model);
        ScriptEditorUtil.bindScript(details, model);
        ScriptEditorUtil.bindDepends(details, model);
        ScriptEditorUtil.bindWebApiDepends(details, model);
        // Dependency controls are refreshed after the bind calls because those calls set their
        // values on the model.
        this.getView().updateView("depends");
        this.getView().updateView("web_api_depends");
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        // The value is stored under "ts_field", the same key bindResourceDetails reads, so a saved
        // resource reloads its timestamp field.
        details.put("ts_field", model.getValue("ts_field"));
        ScriptEditorUtil.collectDataModel2(details, model);
        ScriptEditorUtil.collectScript(details, model);
        ScriptEditorUtil.collectDepends(details, model);
        ScriptEditorUtil.collectWebApiDepends(details, model);
        return details;
    }
}
