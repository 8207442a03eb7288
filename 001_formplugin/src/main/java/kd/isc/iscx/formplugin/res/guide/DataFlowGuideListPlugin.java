/*
 * List plugin for data-flow guide records that opens the guide forms and saves what they return.
 * new_guide and edit_guide open the step form in a tab with the close-callback ids save_guide and
 * update_guide, and closedCallBack uses those ids to create or update the record before refreshing
 * the list. Hyperlink clicks and edit_guide both go through editFlowGuide, which chooses the form
 * by the record's type field.
 */
package kd.isc.iscx.formplugin.res.guide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.Json;

/**
 * 数据流引导列表插件
 */
public class DataFlowGuideListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("new_guide".equals(operateKey)) {

            Map<String, Object> customParams = new HashMap<>();
            // The current time is passed as a custom parameter, so each new guide tab gets
            // different parameters.
            customParams.put("time", System.currentTimeMillis());
            FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "save_guide");
        } else if ("edit_guide".equals(operateKey)) {
            List<Object> objects = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            // Edit runs only when exactly one row succeeded; zero or several rows just show a tip.
            if (objects.size() == 1) {
                editFlowGuide(objects.get(0));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
                        "DataFlowGuideListPlugin_0", "isc-iscx-platform-formplugin"));
            }
        } else if ("dc_2_df".equals(operateKey)) {
            FormOpener.showForm(this, "iscx_dc_to_data_stream", null, null, "iscx_dc_to_data_stream");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            Map<String,Object> data = (Map) returnData;
            if ("save_guide".equals(e.getActionId())) {
                // update_guide replaces the record's guidedata_tag with the whole returned map as
                // JSON, so any keys the form added are also saved.
                GuideUtil.saveDataFlowGuideInfo(data);
            }else if ("update_guide".equals(e.getActionId())) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.get("iscx_guide_id"), "iscx_guide_resource");
                dynamicObject.set("guidedata_tag",Json.toString(data));
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
        // The list is refreshed after every close, even when no map was returned.
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default open on a link is cancelled so the row opens as a guide through
        // editFlowGuide instead.
        args.setCancel(true);
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        ListSelectedRow current = billList.getCurrentSelectedRowInfo();
        Object selectedId = current.getPrimaryKeyValue();

        editFlowGuide(selectedId);

    }

    private void editFlowGuide(Object selectedId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedId, "iscx_guide_resource");
        // The stored JSON becomes the form's custom parameters, and metadata guides also get the
        // record id so the update_guide callback can reload and save the same record.
        Map<String, Object> customParams = (Map)Json.toObject(dynamicObject.getString("guidedata_tag"));
        if("metadata".equals(dynamicObject.get("type"))) {
            customParams.put("iscx_guide_id",selectedId);
            FormOpener.showTabForm(this,"iscx_guide_step",null,customParams,"update_guide");
        }else if("datacopy".equals(dynamicObject.get("type"))){
            // Data-copy guides open without a callback action id, so closedCallBack saves nothing
            // for them; types other than these two open nothing.
            FormOpener.showForm(this,"iscx_dc_to_data_stream",customParams);
        }
    }
}
