/*
 * Switches the data filter editor to batch mode for DataWeaver.DataFilterX. The script sees $batch
 * instead of $data, labelled as batch data, and a batch_size value is saved and restored alongside
 * the parent's details.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscx.formplugin.res.EditorMode;

public class DataFilterXFormPlugin extends DataFilterFormPlugin {
  
  @Override
  protected List<String> getContextVariables() {
    return Arrays.asList("$batch", "$connection");
  }
  
  @Override
  protected String getVariableName() {
    return "$batch";
  }
  
  @Override
  protected String getVariableLabel() {
    return ResManager.loadKDString("批量数据", "DataFilterXFormPlugin_0", "isc-iscx-platform-formplugin");
  }
  
  @Override
  protected String getResourceType() {
    return "DataWeaver.DataFilterX";
  }
  
  @Override
  protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
    super.bindResourceDetails(details, mode);
    IDataModel model = this.getModel();
    // batch_size is restored only from non-empty details, after the parent has bound the data
    // model, the script and the flag.
    if (!details.isEmpty()) {
      model.setValue("batch_size", details.get("batch_size"));
    }
  }
  
  @Override
  protected Map<String, Object> collectResourceDetails() {
    // Reuses the parent's freshly built map and adds batch_size to it.
    Map<String, Object> details = super.collectResourceDetails();
    IDataModel model = this.getModel();
    details.put("batch_size", model.getValue("batch_size"));
    return details;
  }

}
