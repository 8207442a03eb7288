/*
 * Edits a DataWeaver.DataFilter resource made of a data model, a connection_required flag and a
 * filter script kept in two fields. The script field goes to the script editor as remark, and
 * script_tag goes as script. A click on btn_open_script_editor builds parameters from those fields
 * and the form status, then opens the shared script editor with action id get_script.
 * closedCallBack writes the returned pair back, swapped in the same way. The record variable name,
 * its label and the context variable list are protected hooks, and DataFilterXFormPlugin overrides
 * them for batch filtering.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * 过滤数据
 */
public class DataFilterFormPlugin extends AbstractResourceEditorFormPlugin {

  @Override
  protected String getResourceType() {
    return "DataWeaver.DataFilter";
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 如果需要对某一字段绑定事件，需调用addXxxxListener方法
    this.addClickListeners("btn_open_script_editor");
    // 绑定数据模型资源查看器
    ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object src = evt.getSource();
    // The cast assumes the event source is a Button. Any key other than the script editor button
    // falls through with no action.
    if ("btn_open_script_editor".equals(((Button) src).getKey())) {
      HashMap<String, Object> params = new HashMap<>();
      params.put("remark", getModel().getValue("script"));
      params.put("script", getModel().getValue("script_tag"));
      params.put("billStatus", getView().getFormShowParameter().getStatus());
      params.put("env", "data_filter");
      // The connection flag decides the context variables: without it only the record variable
      // ($data, or $batch in the batch variant) is offered, with it the subclass-overridable list
      // plus a $connection tip.
      if (D.x(this.getModel().getValue("connection_required"))) {
       // 如果需要连接器
       params.put("context_variables", getContextVariables());
       // 获取返回数据模型的字段，返回给页面。
       List<Map<String, Object>> tips = getDataTips();
       // The $connection tip is appended after the data field tips, so it comes last in the list.
       Map<String,Object> connectionTips = ScriptEditorUtil.newTips("$connection", "$connection // 系统连接");
       tips.add(connectionTips);
       params.put("dynamic_tips", tips);
      } else {
       // 不需要连接
       params.put("context_variables", Collections.singletonList(getVariableName()));
       List<Map<String, Object>> tips = getDataTips();
       params.put("dynamic_tips", tips);
      }
      FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
          ResManager.loadKDString("过滤条件脚本编辑", "DataFilterFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_script");
    }
  }

  /**
   * Builds editor tips for the selected data model's fields under the record variable name and
   * label. With no model chosen it returns an empty mutable list, so the caller can still add the
   * connection tip.
   */
  private List<Map<String, Object>> getDataTips() {
    DynamicObject data_model = (DynamicObject) this.getModel().getValue("data_model");
    if (data_model != null) {
      String variableName = getVariableName();
      return ScriptEditorUtil.generateDynamicTips(data_model.getLong("id"), variableName, getVariableLabel(), "");
    }
    return new ArrayList<>();
  }
  
  protected String getVariableName() {
    return "$data";
  }
  
  protected String getVariableLabel() {
    return ResManager.loadKDString("数据", "DataFilterFormPlugin_1", "isc-iscx-platform-formplugin");
  }
  
  protected List<String> getContextVariables() {
    return Arrays.asList("$data", "$connection");
  }

  @SuppressWarnings("unchecked")
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    // Null return data leaves both script fields unchanged. Only script_tag is refreshed in the
    // view explicitly.
    if ("get_script".equals(e.getActionId())) {
      Map<String, Object> params = (Map<String, Object>) e.getReturnData();
      if (params != null) {
        this.getModel().setValue("script", params.get("remark"));
        this.getModel().setValue("script_tag", params.get("script"));
        this.getView().updateView("script_tag");
      }
    }
  }

  @Override
  protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    IDataModel model = this.getModel();
    ScriptEditorUtil.bindDataModel(details, model);
    ScriptEditorUtil.bindScript(details, model);
    if (!details.isEmpty()) {
      // The flag is restored only from non-empty details, so a new resource keeps the form's
      // default value.
      model.setValue("connection_required", D.x(details.get("connection_required")));
    }
  }
  
  @Override
  protected void lockModel() {
    super.lockModel();
    // The data model and the connection flag are disabled after the parent lock, because both
    // shape the variables and tips offered to the script.
    this.getView().setEnable(Boolean.FALSE, new String[] {"data_model", "connection_required"});
  }
  
  @Override
  protected Map<String, Object> collectResourceDetails() {
    IDataModel model = this.getModel();
    Map<String, Object> details = new HashMap<>();
    // The flag is stored as read from the form, while binding passes it through D.x before setting
    // it.
    details.put("connection_required", model.getValue("connection_required"));
    ScriptEditorUtil.collectDataModel(details, model);
    ScriptEditorUtil.collectScript(details, model);
    return details;
  }

}
