/*
 * Edits a message-queue event resource made up of a charset, an is_array flag, a data model and a
 * format script. The script is edited in a separate script editor that opens from
 * btn_open_script_editor. The model's script field is sent to the editor as remark and script_tag
 * as script. closedCallBack maps the returned values back in the same crossed way under action
 * get_script. A new resource starts with a default description and a script that parses $data as
 * JSON. The base class's generateNumber is replaced by an empty method.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class MQEventFormPlugin extends AbstractResourceEditorFormPlugin {
    @Override
    protected String getResourceType() {
        return "EventModel.MQ";
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btn_open_script_editor"});
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
    }

    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Only btn_open_script_editor is registered in this class; its key opens the script
        // editor.
        if ("btn_open_script_editor".equals(((Button) src).getKey())) {
            openScriptEditor();
        }
    }

    /**
     * The model's script field holds the description and script_tag holds the code, so they are
     * passed as remark and script respectively. The form status goes as billStatus, env is
     * mq_format_script, and $data is the only context variable offered.
     */
    private void openScriptEditor() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("remark", getModel().getValue("script"));
        params.put("script", getModel().getValue("script_tag"));
        params.put("billStatus", getView().getFormShowParameter().getStatus());
        params.put("env", "mq_format_script");
        params.put("context_variables", Collections.singletonList("$data"));
        FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptQueryFormPlugin_3",
                "isc-iscx-platform-formplugin", new Object[0]), params, "get_script");
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("get_script".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            // A null result leaves both script fields unchanged.
            if (params != null) {
                getModel().setValue("script", params.get("remark"));
                getModel().setValue("script_tag", params.get("script"));
            }
        }
    }

    @Override
    protected void generateNumber() {
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        // Empty details mean a new resource, so defaults are set instead of reading charset,
        // is_array, the data model and the script.
        if (details.isEmpty()) {
            model.setValue("script", ResManager.loadKDString("解析JSON消息", "MQEventFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
            model.setValue("script_tag", "return String.ParseJson($data);");
        } else {
            model.setValue("charset", details.get("charset"));
            // is_array is passed through D.x before it is set, while collectResourceDetails stores
            // the raw model value.
            model.setValue("is_array", D.x(details.get("is_array")));
            ScriptEditorUtil.bindDataModel(details, model);
            ScriptEditorUtil.bindScript(details, model);
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("charset", model.getValue("charset"));
        details.put("is_array", model.getValue("is_array"));
        ScriptEditorUtil.collectDataModel(details, model);
        ScriptEditorUtil.collectScript(details, model);
        return details;
    }

    @Override
    protected void lockModel() {
        // After the base lock, the data_model field is disabled as well.
        super.lockModel();
        getView().setEnable(Boolean.FALSE, new String[]{"data_model"});
    }

    @Override
    protected boolean isUsedInTrigger() {
        return true;
    }

    @Override
    protected String getUsedField() {
        return "event_model_id";
    }

}
