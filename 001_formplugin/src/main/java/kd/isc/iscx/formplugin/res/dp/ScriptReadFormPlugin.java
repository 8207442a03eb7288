/*
 * Edits a "DataExtract.ScriptRead" resource, which holds two scripts, default_script and
 * ext_script, each paired with a "_tag" field, plus input and output models, dependencies and a
 * timeout. A click opens the script editor for one of the two fields, using "get_" plus that field
 * name as the action id. closedCallBack maps each of those action ids back to its field and writes
 * the result through setScriptFromEditor. bindResourceDetails fills the model and sets which
 * controls are visible or enabled by editor mode, and collectResourceDetails gathers the same
 * parts for saving.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class ScriptReadFormPlugin extends AbstractResourceEditorFormPlugin {
    @Override
    protected String getResourceType() {
        return "DataExtract.ScriptRead";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btn_open_default_script", "btn_open_ext_script" });
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "function_ref");
        ResourceEditorUtil.bindResourceSelector(this, "output");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Each button key picks which script field pair the editor works on.
        if ("btn_open_default_script".equals(((Button) src).getKey())) {
            this.openScriptEditor("default_script");
        } else if ("btn_open_ext_script".equals(((Button) src).getKey())) {
            this.openScriptEditor("ext_script");
        }

    }

    @Override
    protected void lockModel() {
        this.getView().setEnable(Boolean.FALSE, new String[] { "input", "output" });
    }

    private void openScriptEditor(String field)
    {
        HashMap<String, Object> params = new HashMap<>();
        // As in the query editor, "remark" carries the plain field and "script" its "_tag"
        // companion; setScriptFromEditor writes them back the same way.
        params.put("remark", getModel().getValue(field));
        params.put("script", getModel().getValue(field + "_tag"));
        params.put("billStatus", getView().getFormShowParameter().getStatus());
        params.put("env", "iscx_script_read");
        Map<String, String> dataModelVars = new HashMap<>();
        dataModelVars.put("params", "input");
        // Besides "params" for input, the variable "src" is mapped to the output model here, and
        // "src" is also among the tip names.
        dataModelVars.put("src", "output");
        ScriptEditorUtil.setScriptEditorTips(this, params, Arrays.asList(new String[] { "src", "params", "$src" }), dataModelVars, true);
        // For the field "ext_script" the action id is "get_ext_script", which closedCallBack
        // matches.
        FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptReadFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), params, "get_" + field);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        ResourceEditorUtil.closedResourceSelector(this, e);
        if ("get_default_script".equals(e.getActionId()))
            setScriptFromEditor(e, "default_script");
        else if ("get_ext_script".equals(e.getActionId()))
            setScriptFromEditor(e, "ext_script");
    }

    private void setScriptFromEditor(ClosedCallBackEvent e, String field)
    {
        Map<String, Object> params = (Map<String, Object>) e.getReturnData();
        // Null return data leaves both fields of the pair unchanged.
        if (params != null) {
            getModel().setValue(field, params.get("remark"));
            getModel().setValue(field + "_tag", params.get("script"));
            getView().updateView(field + "_tag");
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        ScriptEditorUtil.bindDataModel2(details, model);
        ScriptEditorUtil.bindScript2(details, model);
        ScriptEditorUtil.bindDepends(details, model);
        // The timeout is bound from details alongside the scripts, and collectTimeout saves it
        // back.
        ScriptEditorUtil.setTimeout(details, model);
        ScriptEditorUtil.bindWebApiDepends(details, model);
        getView().updateView("depends");
        getView().updateView("web_api_depends");

        // Function and entry add and delete controls are hidden in VIEW mode and shown in every
        // other mode.
        getView().setVisible(EditorMode.VIEW != mode, new String[]{"del_function", "add_function"});
        getView().setVisible(EditorMode.VIEW != mode, new String[]{"newentry", "deleteentry"});

        // ext_script and its button show only in EXTENDS or VIEW mode. In EXTENDS mode, input,
        // output and the default script button are disabled, while the extension script button
        // stays enabled.
        getView().setVisible((EditorMode.EXTENDS == mode) || (EditorMode.VIEW == mode), new String[]{"ext_script", "btn_open_ext_script"});
        if (EditorMode.EXTENDS == mode) getView().setEnable(Boolean.FALSE, new String[] { "input", "output", "btn_open_default_script" });
    }

    @Override
    protected Map<String, Object> collectResourceDetails()
    {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<>();
        ScriptEditorUtil.collectDataModel2(details, model);
        ScriptEditorUtil.collectScript2(details, model);
        ScriptEditorUtil.collectDepends(details, model);
        ScriptEditorUtil.collectWebApiDepends(details, model);
        ScriptEditorUtil.collectTimeout(details, model);
        return details;
    }
}
