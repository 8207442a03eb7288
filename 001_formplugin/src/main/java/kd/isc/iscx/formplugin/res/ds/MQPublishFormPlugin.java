/*
 * Edits a "DataLoad.MessagePublish" resource made of an input data provider, batch size, message
 * charset, a format script with its tag, and field rows. bindResourceDetails copies the stored
 * keys into the model, taking only the input's id. collectResourceDetails reads them back into a
 * new map, turning the input into a map with ResourceEditorUtil.toMap and the fields into a list
 * with toList.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class MQPublishFormPlugin extends DataLoaderFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataLoad.MessagePublish";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        // Empty details skip both the value setting and the parent's binding.
        if (!details.isEmpty()) {
            model.setValue("input", ((Map<String, Object>) details.get("input")).get("id"));
            model.setValue("batch_size", details.get("batch_size"));
            model.setValue("message_charset", details.get("message_charset"));
            model.setValue("format_script", details.get("format_script"));
            model.setValue("format_script_tag", details.get("format_script_tag"));
            super.bindResourceDetails(details, mode);
        }
    }

    @Override
    protected void lockModel() {
        // Keeps the parent's locking and additionally disables input.
        super.lockModel();
        getView().setEnable(Boolean.FALSE, "input");
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        DynamicObject data_provider = (DynamicObject) model.getValue("input");
        details.put("input", ResourceEditorUtil.toMap(data_provider));
        details.put("message_charset", model.getValue("message_charset"));
        details.put("batch_size", model.getValue("batch_size"));
        details.put("format_script", model.getValue("format_script"));
        details.put("format_script_tag", model.getValue("format_script_tag"));
        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
        return details;
    }

    @Override
    protected String getTipMessage() {
        return ResManager.loadKDString("请选择MQ队列。", "MQPublishFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]);
    }
}
