/*
 * Edits a script-function resource: stored details are loaded into the script fields and two entry
 * grids, "params" and "results", and are later read back into a map with the same keys. The form's
 * data model is the shared state. bindResourceDetails and collectResourceDetails are the hooks the
 * base class uses to fill and read that model. The editor button opens a script editor and passes
 * it the current parameter and result field names. Its return data comes back through
 * closedCallBack, matched by the action id "get_script", and is written into the "script" and
 * "script_tag" fields.
 */
package kd.isc.iscx.formplugin.res.fn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class ScriptFunctionFormPlugin extends AbstractResourceEditorFormPlugin {

    /**
     * 获取资源类型
     *
     * @return 资源类型
     */
    @Override
    protected String getResourceType() {
        return "Function.ScriptFunction";
    }

    /**
     * 绑定资源明细
     *
     * @param details 资源明细
     */
    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        // The "param_toolbarap" and "result_toolbarap" toolbars are shown in every mode except
        // VIEW, so a read-only view hides them.
        getView().setVisible(EditorMode.VIEW != mode, "param_toolbarap", "result_toolbarap");
        IDataModel model = getModel();
        ScriptEditorUtil.bindScript(details, model);
        bindInputAndOutput(details, model);
    }

    private void bindInputAndOutput(Map<String, Object> details, IDataModel model) {

        setInputs(details, model);

        setOutputs(details, model);

    }

    /**
     * A missing "results" key leaves the existing rows as they are, while an empty list clears the
     * grid. Otherwise every row is rebuilt from the list in order, and updateView then redraws the
     * grid with the new rows.
     */
    private void setOutputs(Map<String, Object> details, IDataModel model) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("results");
        if (list == null) {
            return;
        }
        DynamicObjectCollection output = model.getDataEntity(true).getDynamicObjectCollection("results");
        output.clear();
        for (Map<String, Object> item : list) {
            DynamicObject o = output.addNew();
            o.set("id", D.l(item.get("id")));
            o.set("result_field", D.s(item.get("result_field")));
            o.set("result_label", D.s(item.get("result_label")));
            o.set("result_type", D.s(item.get("result_type")));
            o.set("result_remark", D.s(item.get("result_remark")));
        }
        getView().updateView("results");
    }

    /**
     * This works like setOutputs, using the "params" key and the param_* columns. The keys read
     * here match the ones returnInputs writes, so details keep the same keys when they are bound
     * and then collected again.
     */
    private void setInputs(Map<String, Object> details, IDataModel model) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("params");
        if (list == null) {
            return;
        }
        DynamicObjectCollection input = model.getDataEntity(true).getDynamicObjectCollection("params");
        input.clear();
        for (Map<String, Object> item : list) {
            DynamicObject o = input.addNew();
            o.set("id", D.l(item.get("id")));
            o.set("param_field", D.s(item.get("param_field")));
            o.set("param_label", D.s(item.get("param_label")));
            o.set("param_type", D.s(item.get("param_type")));
            o.set("param_remark", D.s(item.get("param_remark")));
        }
        getView().updateView("params");
    }

    /**
     * 收集资源明细
     *
     * @return 资源明细
     */
    @Override
    protected Map<String, Object> collectResourceDetails() {
        // Parameters and results are each gathered as a list of maps, one map per grid row, and
        // ScriptEditorUtil then adds the script fields to the same map.
        Map<String, Object> details = new HashMap<>();
        returnInputs(details);
        returnOutputs(details);

        ScriptEditorUtil.collectScript(details, getModel());

        return details;
    }

    /**
     * An empty results grid still puts an empty list under "results". Through setOutputs, that
     * empty list clears the rows when the details are bound again.
     */
    private void returnOutputs(Map<String, Object> details) {
        DynamicObjectCollection output = getModel().getEntryEntity("results");
        List<Map<String, Object>> outputList = new ArrayList<>(output.size());
        for (DynamicObject out : output) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", getId(out));
            map.put("result_field", D.s(out.get("result_field")));
            map.put("result_label", D.s(out.get("result_label")));
            map.put("result_type", D.s((out.get("result_type"))));
            map.put("result_remark", D.s(out.get("result_remark")));
            outputList.add(map);
        }
        details.put("results", outputList);
    }

    private void returnInputs(Map<String, Object> details) {
        DynamicObjectCollection input = getModel().getEntryEntity("params");
        List<Map<String, Object>> inputList = new ArrayList<>(input.size());
        for (DynamicObject in : input) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", getId(in));
            map.put("param_field", D.s(in.get("param_field")));
            map.put("param_label", D.s(in.get("param_label")));
            map.put("param_type", D.s(in.get("param_type")));
            map.put("param_remark", D.s(in.get("param_remark")));
            inputList.add(map);
        }
        details.put("params", inputList);
    }

    /**
     * A row whose id is 0 gets a new id from IDService. That id goes only into the returned map
     * and is not written back to the row, so each collect call draws another id for the same
     * unsaved row.
     */
    private long getId(DynamicObject item) {
        long id = item.getLong("id");
        if (id == 0) {
            id = IDService.get().genLongId();
        }
        return id;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This registers the editor button so that its clicks reach click().
        addClickListeners("btn_open_script_editor");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if ("btn_open_script_editor".equals(((Button) src).getKey())) {
            HashMap<String, Object> params = new HashMap<>();
            // The keys are swapped between the two sides: the editor's "remark" comes from the
            // model's "script", and the editor's "script" comes from "script_tag". closedCallBack
            // undoes the same swap, so both places must change together.
            params.put("remark", getModel().getValue("script"));
            params.put("script", getModel().getValue("script_tag"));
            params.put("billStatus", getView().getFormShowParameter().getStatus());
            params.put("env", "user_defined_function");
            params.put("context_variables", getInnerVars());
            params.put("dynamic_tips", getInnerVarsTip());

            // "get_script" is the action id that closedCallBack checks, so the editor's result is
            // applied only if the two strings match.
            FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "ScriptFunctionFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_script");

        }

    }

    /**
     * Parameter field names come first, then result field names, each in row order. For example,
     * params "a" and "b" with result "r" give [a, b, r].
     */
    private List<String> getInnerVars() {
        int paramSize = getView().getModel().getEntryRowCount("params");
        int resultSize = getView().getModel().getEntryRowCount("results");

        List<String> innerVars = new ArrayList<>(paramSize + resultSize);
        for (int i = 0; i < paramSize; i++) {
            String field = getView().getModel().getEntryRowEntity("params", i).getString("param_field");
            innerVars.add(field);
        }
        for (int i = 0; i < resultSize; i++) {
            String field = getView().getModel().getEntryRowEntity("results", i).getString("result_field");
            innerVars.add(field);
        }
        return innerVars;

    }


    /**
     * Each row gives a tip whose "text" is the field name and whose "title" is the field name, "
     * // ", and the row's label. When the label is not used, the title falls back to "函数参数" for
     * parameters or "函数结果" for results. For example, param "qty" with label "Quantity" gives the
     * title "qty // Quantity".
     */
    private List<Map<String, Object>> getInnerVarsTip() {
        IDataModel m = getView().getModel();
        int paramSize = m.getEntryRowCount("params");
        int resultSize = m.getEntryRowCount("results");

        List<Map<String, Object>> inneTips = new ArrayList<>(paramSize + resultSize);

        for (int i = 0; i < paramSize; i++) {
            Map<String, Object> tip = new HashMap<>();
            String field = m.getEntryRowEntity("params", i).getString("param_field");
            String fieldDesc = m.getEntryRowEntity("params", i).getString("param_label");
            tip.put("title", field + " // " + D.s(fieldDesc, "函数参数"));
            tip.put("text", field);
            inneTips.add(tip);
        }
        for (int i = 0; i < resultSize; i++) {
            Map<String, Object> tip = new HashMap<>();
            String field = m.getEntryRowEntity("results", i).getString("result_field");
            String fieldDesc = m.getEntryRowEntity("results", i).getString("result_label");
            tip.put("title", field + " // " + D.s(fieldDesc, "函数结果"));
            tip.put("text", field);
            inneTips.add(tip);
        }
        return inneTips;

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Return data from other actions is ignored, and null return data leaves both script
        // fields unchanged.
        if ("get_script".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            if (params != null) {
                getModel().setValue("script", params.get("remark"));
                getModel().setValue("script_tag", params.get("script"));
                getView().updateView("script_tag");
            }
        }
    }
}
