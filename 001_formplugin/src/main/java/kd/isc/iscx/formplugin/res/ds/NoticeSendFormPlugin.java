/*
 * Edits a "DataLoad.NoticeSend" resource made of a data model, notice recipients, a header and
 * content. Recipients are either users picked from the platform user list or an expression in
 * ierp_user_expr. Picked users are held twice: as comma-joined names in ierp_user_list for
 * display, and as JSON of primary-key/name pairs in ierp_user_json. Clicking ierp_user_list opens
 * the user list with the JSON's keys preselected, and the dialog's close callback rewrites both
 * fields. Saving is cancelled when both the user list and the expression are empty.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class NoticeSendFormPlugin extends AbstractResourceEditorFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataLoad.NoticeSend";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
        ResourceEditorUtil.bindResourceSelector(this, "data_model");
        // The data model field gets both a details viewer and a resource selector, whose close is
        // handled in closedCallBack.
        addClickListeners("ierp_user_list", "ierp_user_vars");
    }

    @Override
    protected void lockModel() {
        getView().setEnable(Boolean.FALSE, "data_model");
    }

    @Override
    public void click(EventObject evt) {
        // This override does not call super. Of the registered keys, only ierp_user_list opens a
        // dialog here.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit editor = (TextEdit) evt.getSource();
            if ("ierp_user_list".equals(editor.getKey())) {
                showBosUserSelectDialog();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void showBosUserSelectDialog() {
        ListShowParameter parameter = ShowFormHelper
                .createShowListForm("bos_user", true, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, "select_bos_user"));
        // Each stored entry's "key" is read with D.l as a long id to preselect rows. If parsing
        // gives null, the list opens with nothing preselected.
        String json = D.s(getModel().getValue("ierp_user_json"));
        List<Map<String, Object>> users = (List<Map<String, Object>>) Json.toObject(json);
        if (users != null) {
            List<Long> userIds = new ArrayList<Long>(users.size());
            for (Map<String, Object> u : users) {
                userIds.add(D.l(u.get("key")));
            }
            parameter.setSelectedRows(userIds.toArray());
        }
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Handles the close of the data model selector. User selection is handled only when data
        // comes back with action "select_bos_user", so closing the dialog without a result keeps
        // the previous users.
        ResourceEditorUtil.closedResourceSelector(this, e);

        if (e.getReturnData() != null && "select_bos_user".equals(e.getActionId())) {
            setSelectedBosUsers(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void setSelectedBosUsers(ClosedCallBackEvent e) {
        // The selection replaces the previous users completely. Each row adds its name to the
        // display text and a Pair of primary key and name to the JSON, so two rows named A and B
        // give "A, B".
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        List<Object> users = new ArrayList<Object>(rows.size());
        List<String> names = new ArrayList<String>(rows.size());
        for (ListSelectedRow row : rows) {
            names.add(row.getName());
            users.add(new Pair(row.getPrimaryKeyValue(), row.getName()));
        }
        getModel().setValue("ierp_user_list", StringUtil.join(names, ", "));
        getModel().setValue("ierp_user_json", Json.toString(users));
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        // There is no empty-details guard here, so every key is written from details.get even for
        // a new resource. The user JSON is stored as a parsed structure and is turned back into
        // text for the field, the reverse of collectResourceDetails.
        ScriptEditorUtil.bindDataModel(details, model);

        model.setValue("ierp_user_json",
                Json.toString(details.get("ierp_user_json")));
        model.setValue("ierp_user_list", details.get("ierp_user_list"));
        model.setValue("ierp_user_expr", details.get("ierp_user_expr"));
        model.setValue("header", details.get("header"));
        model.setValue("content", details.get("content"));
        if (EditorMode.EXTENDS == mode) {
            // Inherited resources cannot change their identity fields, data model or system.
            getView().setEnable(Boolean.FALSE, "name", "number", "catalog", "data_model", "system");
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        ScriptEditorUtil.collectDataModel(details, model);

        // The JSON text is parsed so that details hold the user list as a structure rather than a
        // string.
        details.put("ierp_user_json",
                Json.toObject(D.s(model.getValue("ierp_user_json"))));
        details.put("ierp_user_list", model.getValue("ierp_user_list"));
        details.put("ierp_user_expr", model.getValue("ierp_user_expr"));
        details.put("header", model.getValue("header"));
        details.put("content", model.getValue("content"));

        return details;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();

        if ("save".equals(operationKey)) {
            // Either picked users or an expression is enough; only when both are empty is the save
            // cancelled.
            if (StringUtil.isEmpty(D.s(getModel().getValue("ierp_user_list")))
                    && StringUtil.isEmpty(D.s(getModel().getValue("ierp_user_expr")))) {

                getView().showTipNotification(
                        ResManager.loadKDString("请填写通知接收人",
                                "NoticeSendFormPlugin_0",
                                "isc-iscx-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
