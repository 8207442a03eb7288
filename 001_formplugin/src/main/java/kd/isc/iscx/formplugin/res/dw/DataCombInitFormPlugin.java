/*
 * Edits a resource of type DataWeaver.DataCombInit whose details hold only a data model selection.
 * bindResourceDetails copies stored details onto the form model through ScriptEditorUtil, and
 * collectResourceDetails builds a fresh map from the form for saving.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class DataCombInitFormPlugin extends AbstractResourceEditorFormPlugin {

  @Override
  protected String getResourceType() {
    return "DataWeaver.DataCombInit";
  }

  @Override
  protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    IDataModel model = this.getModel();
    // Binding runs even when details is empty, unlike the other editors here, so any empty-map
    // handling rests with ScriptEditorUtil.
    ScriptEditorUtil.bindDataModel(details, model);
  }

  @Override
  protected Map<String, Object> collectResourceDetails() {
    Map<String, Object> details = new HashMap<>();
    IDataModel model = this.getModel();
    ScriptEditorUtil.collectDataModel(details, model);
    return details;
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 数据模型，如果有选择，则绑定显示效果
    ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
  }
}
