/*
 * Edits an EventModel.API resource made of a data model plus is_array and is_public flags. These
 * are bound from stored details and collected back into a new map for saving. The data_model field
 * gets both a details viewer and a resource selector, and every closed dialog is passed to
 * ResourceEditorUtil. The isUsedInTrigger and getUsedField overrides supply true and
 * event_model_id to the parent editor.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class ApiEventFormPlugin extends AbstractResourceEditorFormPlugin {

  @Override
  protected String getResourceType() {
    return "EventModel.API";
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 绑定数据模型资源查看器
    ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
    ResourceEditorUtil.bindResourceSelector(this, "data_model");
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    // Runs for every closed dialog after the parent handling, with no action id filter applied
    // here.
    ResourceEditorUtil.closedResourceSelector(this, evt);
  }
  
  @Override
  protected void lockModel() {
    // 数据模型锁定，需重写本方法并调用父类方法。
    super.lockModel();
    this.getView().setEnable(Boolean.FALSE, new String[] {"data_model"});
  }

  @Override
  protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    IDataModel model = this.getModel();
    // Nothing is bound for empty details, so a new resource starts with the form defaults.
    if (!details.isEmpty()) {
      ScriptEditorUtil.bindDataModel(details, model);
      model.setValue("is_array", details.get("is_array"));
      model.setValue("is_public", details.get("is_public"));
    }
  }

  @Override
  protected Map<String, Object> collectResourceDetails() {
    IDataModel model = this.getModel();
    Map<String, Object> details = new HashMap<>();
    ScriptEditorUtil.collectDataModel(details, model);
    details.put("is_public", model.getValue("is_public"));
    details.put("is_array", model.getValue("is_array"));
    return details;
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
