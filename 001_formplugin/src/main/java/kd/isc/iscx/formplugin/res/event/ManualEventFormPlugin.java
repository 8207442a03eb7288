/*
 * Edits a manual-event resource whose only detail is a data provider chosen through a resource
 * selector. collectResourceDetails derives the resource's input and output from that provider and
 * stores the provider as a map. bindResourceDetails restores the provider from the id in that
 * stored map. closedCallBack passes selector results to ResourceEditorUtil.closedResourceSelector.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class ManualEventFormPlugin extends AbstractResourceEditorFormPlugin {
    @Override
    protected String getResourceType() {
        return "EventModel.Manual";
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_provider");
        ResourceEditorUtil.bindResourceSelector(this, "data_provider");
    }

    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        if (!details.isEmpty()) {
            // A non-empty details map must hold a data_provider map, since its id is read without
            // a check.
            model.setValue("data_provider", ((Map) details.get("data_provider")).get("id"));
        }
    }

    /**
     * This override does not call super.lockModel, so only data_provider is disabled here.
     */
    protected void lockModel() {
        getView().setEnable(Boolean.FALSE, new String[]{"data_provider"});
    }

    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        DynamicObject data_provider = (DynamicObject) model.getValue("data_provider");
        // Input and output are derived from the chosen provider before the provider itself is
        // stored under data_provider.
        ResourceEditorUtil.setInputAndOutputFromDataProvider(details, data_provider);
        details.put("data_provider", ResourceEditorUtil.toMap(data_provider));
        return details;
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ResourceEditorUtil.closedResourceSelector(this, evt);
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
