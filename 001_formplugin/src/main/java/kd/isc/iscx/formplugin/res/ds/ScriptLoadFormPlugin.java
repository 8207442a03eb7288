/*
 * Edits a single script load resource. bindResourceDetails fills the form from a stored details
 * map, and collectResourceDetails rebuilds that map from the form, so the two must cover the same
 * keys. A button opens a separate script editor under the action id get_script and passes it the
 * current script fields and variable tips; closedCallBack matches that id and copies the returned
 * values back. lockModel disables the input and output fields whenever the base class calls it.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * 数据加载 脚本加载
 */
public class ScriptLoadFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataLoad.ScriptLoad";
    }

    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addClickListeners("btn_open_script_editor");
		// The retry check and function reference fields get a details viewer in addition to input
		// and output.
		ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "check_state_before_retry", "function_ref");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // The source is cast to Button without a check; any other key falls through and nothing is
        // done.
        if ("btn_open_script_editor".equals(((Button) src).getKey())) {
            HashMap<String, Object> params = new HashMap<>();
            // The model's script value travels as remark and script_tag travels as script;
            // closedCallBack reads them back with the same crossed pairing.
            params.put("remark", getModel().getValue("script"));
            params.put("script", getModel().getValue("script_tag"));
            params.put("billStatus", this.getView().getFormShowParameter().getStatus());
            params.put("env", "data_copy_target_script");

            Map<String, String> dataModelVars = new HashMap<>();
            // Only tar is bound to the input data model, though the tips list also names $tar.
            dataModelVars.put("tar", "input");

            ScriptEditorUtil.setScriptEditorTips(this, params, Arrays.asList("tar", "$tar"), dataModelVars, false);

			// The action id get_script is what closedCallBack checks to recognise this editor's
			// result.
			FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptLoadFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_script");
        }
    }

    @Override
    protected void lockModel() {
        this.getView().setEnable(Boolean.FALSE, "input", "output");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("get_script".equals(e.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            // Closing the editor without return data leaves both fields as they were.
            if (params != null) {
                getModel().setValue("script", params.get("remark"));
                getModel().setValue("script_tag", params.get("script"));
                this.getView().updateView("script_tag");
            }
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = this.getModel();
		ScriptEditorUtil.bindDataModel2(details, model);
        // The default output model is applied after the data models from details have been bound.
        DataLoadUtil.setDefaultOutputModel(getModel());

		ScriptEditorUtil.setTimeout(details, model);
		ScriptEditorUtil.bindScript(details, model);
        // The retry check is rebuilt from its stored map form; collectResourceDetails produces
        // that map with toMap.
        model.setValue("check_state_before_retry",
                ResourceEditorUtil.fromMap((Map<String, Object>) details.get("check_state_before_retry")));

        ScriptEditorUtil.bindDepends(details, model);
        ScriptEditorUtil.bindWebApiDepends(details, model);
        // Both dependency grids are refreshed after binding so the loaded rows appear.
        this.getView().updateView("depends");
        this.getView().updateView("web_api_depends");
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<>();
		ScriptEditorUtil.collectDataModel2(details, model);
		ScriptEditorUtil.collectScript(details, model);
		ScriptEditorUtil.collectDepends(details, model);
		ScriptEditorUtil.collectWebApiDepends(details, model);
        ScriptEditorUtil.collectTimeout(details, model);
        details.put("check_state_before_retry", ResourceEditorUtil.toMap((DynamicObject) model.getValue("check_state_before_retry")));
        return details;
    }

}
