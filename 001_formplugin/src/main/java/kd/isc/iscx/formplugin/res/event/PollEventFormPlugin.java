/*
 * Edits a polling event resource made up of a data provider, a cron schedule, a batch size and a
 * cache duration. Clicking schedule opens the isc_cron_expression form with the current
 * expression. The form's cron_expr result is written back in closedCallBack under action id
 * schedule. bindResourceDetails and collectResourceDetails convert between the model and the
 * stored details, and input and output are derived from the provider.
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

public class PollEventFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        return "EventModel.Poll";
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        if (!details.isEmpty()) {
            // A non-empty details map must hold a data_provider map, since its id is read without
            // a check.
            model.setValue("data_provider", ((Map<String, Object>) details.get("data_provider")).get("id"));
            model.setValue("schedule", details.get("schedule"));
            model.setValue("batch_size", details.get("batch_size"));
            model.setValue("cache_duration", details.get("cache_duration"));
        }
    }

    @Override
    protected void lockModel() {
        // Does not call super.lockModel, so only data_provider is disabled here.
        getView().setEnable(Boolean.FALSE, new String[]{"data_provider"});
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        DynamicObject data_provider = (DynamicObject) model.getValue("data_provider");
        // Input and output come from the chosen provider, alongside the provider map and the three
        // scheduling values.
        ResourceEditorUtil.setInputAndOutputFromDataProvider(details, data_provider);
        details.put("data_provider", ResourceEditorUtil.toMap(data_provider));
        details.put("schedule", model.getValue("schedule"));
        details.put("batch_size", model.getValue("batch_size"));
        details.put("cache_duration", model.getValue("cache_duration"));
        return details;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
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
        // The cron form opens with an empty caption, and schedule is the action id that
        // closedCallBack checks.
        FormOpener.showForm(this, "isc_cron_expression", "", params, "schedule");
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("schedule".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result leaves the current schedule unchanged.
            if (returnData == null) {
                return;
            }
            getModel().setValue("schedule", ((Map<String, Object>) returnData).get("cron_expr"));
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
