/*
 * Edits a timer event resource made up of a data provider, chosen through a resource selector, and
 * a cron schedule. Clicking schedule opens the isc_cron_expression form with the current
 * expression. closedCallBack passes every close first to the resource selector helper, then
 * applies cron_expr when the action id is schedule. In EXTENDS mode the provider field is disabled
 * when details are bound.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class TimerEventFormPlugin extends AbstractResourceEditorFormPlugin {
    @Override
    protected String getResourceType() {
        return "EventModel.Timer";
    }

    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        if (!details.isEmpty()) {
            // A non-empty details map must hold a data_provider map, since its id is read without
            // a check.
            model.setValue("data_provider", ((Map) details.get("data_provider")).get("id"));
            model.setValue("schedule", details.get("schedule"));
        }
        // In EXTENDS mode the provider is disabled even when details are empty.
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, new String[]{"data_provider"});
        }
    }

    /**
     * Does not call super.lockModel, so only data_provider is disabled here.
     */
    protected void lockModel() {
        getView().setEnable(Boolean.FALSE, new String[]{"data_provider"});
    }

    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        DynamicObject data_provider = (DynamicObject) model.getValue("data_provider");
        // Input and output come from the chosen provider before the provider map and schedule are
        // added.
        ResourceEditorUtil.setInputAndOutputFromDataProvider(details, data_provider);
        details.put("data_provider", ResourceEditorUtil.toMap(data_provider));
        details.put("schedule", model.getValue("schedule"));
        return details;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_provider");
        ResourceEditorUtil.bindResourceSelector(this, "data_provider");
        addClickListeners(new String[]{"schedule"});
    }

    /**
     * Does not call super.click; only a click on schedule is acted on.
     */
    public void click(EventObject evt) {
        String operationKey = ((Control) evt.getSource()).getKey();
        if ("schedule".equals(operationKey)) {
            showCronForm();
        }
    }

    private void showCronForm() {
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("cron_expr", getModel().getValue("schedule"));
        FormOpener.showForm(this, "isc_cron_expression", "", params, "schedule");
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both the provider selector and the cron form return through this one callback, so the
        // selector helper runs on every close before the action id is checked.
        ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("schedule".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result leaves the current schedule unchanged.
            if (returnData == null) {
                return;
            }
            getModel().setValue("schedule", ((Map) returnData).get("cron_expr"));
        }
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
