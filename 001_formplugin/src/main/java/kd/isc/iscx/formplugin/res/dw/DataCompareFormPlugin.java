/*
 * Edits a DataWeaver.DataCompare resource by extending the data loader editor with an input and
 * output model, a batch size, an abort_fiber_when setting and a fields entry. When stored details
 * exist, they are bound to the form and then handed on to the parent loader. A new, empty resource
 * instead gets a built-in result model as its output, imported from a bundled file on first use.
 * Saving first runs the candidate key check from EntityLoadFormPlugin, and locking disables only
 * the input and output fields.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.formplugin.res.ds.DataLoaderFormPlugin;
import kd.isc.iscx.formplugin.res.ds.EntityLoadFormPlugin;

public class DataCompareFormPlugin extends DataLoaderFormPlugin {

  @Override
  protected String getResourceType() {
    return "DataWeaver.DataCompare";
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 绑定资源查看
    ResourceEditorUtil.bindResourceDetailsViewer(this, "output", "input");
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
  }

  @Override
  protected void lockModel() {
    this.getView().setEnable(Boolean.FALSE, new String[] {"input", "output"});
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate oper = (AbstractOperate) args.getSource();
    if (oper.getOperateKey().equals("save")) {
      EntityLoadFormPlugin.checkCandidateKeys(this, this.getModel(), args);
    }
  }

  @Override
  protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    IDataModel model = this.getModel();
    // An empty details map marks a new resource, so the field reads and the parent binding are
    // skipped.
    if (!details.isEmpty()) {
      ScriptEditorUtil.bindDataModel2(details, model);
      model.setValue("batch_size", details.get("batch_size"));
      model.setValue("abort_fiber_when", details.get("abort_fiber_when"));
      super.bindResourceDetails(details, mode);
    } else {
      // 初始化，如果内置初始化结果模型不在数据库中，则导入它
      model.setValue("output", getDefaultResultModel());
    }
  }

  @Override
  protected Map<String, Object> collectResourceDetails() {
    IDataModel model = this.getModel();
    Map<String, Object> details = new HashMap<>();
    // The parent's collectResourceDetails is not called, so this map holds only the keys put here
    // and by collectDataModel2.
    ScriptEditorUtil.collectDataModel2(details, model);
    details.put("batch_size", model.getValue("batch_size"));
    details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
    details.put("abort_fiber_when", model.getValue("abort_fiber_when"));
    return details;
  }
  
  /**
   * 模板是否已经导入.如果没有则先导入它
   */
  private long getDefaultResultModel () {
      final long id = 1829619738544741376l;   
      // The existence check uses the same fixed id that is returned, so the import runs only while
      // no iscx_resource record with that id exists. The finally block closes the stream even when
      // the import throws.
      if (!QueryServiceHelper.exists("iscx_resource", id))
      {
          String file = "kd/isc/iscx/res/dts/RESULT_OF_DATA_COMPARE.dts";
          InputStream in = getClass().getClassLoader().getResourceAsStream(file);
          try
          {
               ImportDynamicObject.innerImport(in);
          }
          finally
          {
              DbUtil.close(in);
          }
      }  
      return id;
  }

}
