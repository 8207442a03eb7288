/*
 * Edits a "DataLoad.EntityAction" resource: its input entity, output model, proxy user, batch
 * size, target operation, operation options and field rows. When data is bound or the input
 * changes, the operation combo is refilled from the "operations" list in the input resource's
 * merged details. Switching from one input entity to another first clears the field rows and the
 * chosen operation. Clicking proxy_user opens a single-field picker over the input entity's fields
 * and stores the chosen field's fullnumber as a "#{...}" expression. Saving is cancelled unless a
 * header field is a candidate key, and also when batch size is above 1 and proxy user or operation
 * options are dynamic.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class EntityLoadFormPlugin extends DataLoaderFormPlugin {

    @Override
    protected String getResourceType() {
        return "DataLoad.EntityAction";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The output reference gets a details viewer, and proxy_user gets a click listener so that
        // click() can open the field picker for it.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
        addClickListeners("proxy_user");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The default output model is set before the combo is filled. input_id is the raw id of
        // the input reference and is 0 when no input is chosen, in which case initOperationCombo
        // leaves the combo alone.
        DataLoadUtil.setDefaultOutputModel(getModel());
        //根据上端数据提供方实体初始化下端操作字段内容
        long entityId = getModel().getDataEntity().getLong("input_id");
        initOperationCombo(entityId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();

        // Both checks run on save even when the first one has already cancelled the operation; any
        // other operation key skips them.
        if (oper.getOperateKey().equals("save")) {
            checkCandidateKeys(this, getModel(), args);
            checkProxyUserAndOperationOptions(args);
        }
    }

    @Override
    protected void lockModel() {
        // This override does not call super, so on this form only input and output are disabled.
        getView().setEnable(Boolean.FALSE, "input", "output");
    }

    private void checkProxyUserAndOperationOptions(BeforeDoOperationEventArgs args) {
        // D.i turns batch_size into an int, and a value of 1 or less skips every check. Each
        // branch shows one message: for example, batch_size 5 with proxy_user "#{creator}" and
        // options without "#{" takes the second branch.
        if (D.i(getModel().getValue("batch_size")) > 1) {
            if (hasDynamicProxyUser() && hasDynamicOperationOption()) {
                getView().showTipNotification(ResManager.loadKDString("批量大小大于1时，不允许设置动态代理用户及动态操作参数。", "EntityLoadFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (hasDynamicProxyUser()) {
                getView().showTipNotification(ResManager.loadKDString("批量大小大于1时，不允许设置动态代理用户。", "EntityLoadFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (hasDynamicOperationOption()) {
                getView().showTipNotification(ResManager.loadKDString("批量大小大于1时，不允许设置动态操作参数。", "EntityLoadFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    private boolean hasDynamicProxyUser() {
        String proxyUser = D.s(getModel().getValue("proxy_user"));
        // A proxy user counts as dynamic only when it starts with "#{", which is the form
        // setProxyUser writes. Operation options use contains, so a "#{" anywhere in them counts.
        return proxyUser != null && proxyUser.startsWith("#{");
    }

    private boolean hasDynamicOperationOption() {
        String operationOptions = D.s(getModel().getValue("operation_options"));
        return operationOptions != null && operationOptions.contains("#{");
    }

    /**
     * Works only on the form, model and args passed in, not on instance state. Field rows whose
     * name contains a dot are treated as entry fields, and rows with a null name are skipped. Only
     * the header fields must include a candidate key: rows "billno" (candidate) and "entry.qty"
     * pass, but if only "entry.qty" is marked, the save is cancelled.
     */
    static public void checkCandidateKeys(AbstractResourceEditorFormPlugin form, IDataModel model, BeforeDoOperationEventArgs args) {
        //单据需要设置候选键字段
        List<DynamicObject> headFields = new ArrayList<DynamicObject>();
        DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
        List<DynamicObject> entryFields = new ArrayList<DynamicObject>(fields.size());
        for (DynamicObject field : fields) {
            String fieldName = D.s(field.get("field_name"));
            if (fieldName == null) continue;
            if (fieldName.contains("."))
                entryFields.add(field);
            else
                headFields.add(field);
        }
        //校验表头字段是否设置了候选键
        if (!hasCandidateKey(headFields)) {
            form.getView().showTipNotification(ResManager.loadKDString("单据需要设置候选键字段", "EntityLoadFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private static boolean hasCandidateKey(List<DynamicObject> fields) {
        // D.x reads the flag as a boolean and the first match returns true. An empty list returns
        // false, so a form with no header fields fails the check.
        for (DynamicObject field : fields)
            if (D.x(field.get("is_candidate_key")))
                return true;
        return false;
    }

    private void initOperationCombo(long entityId) {
        // An id of 0 or below means no input, and the combo keeps whatever items it already had.
        if (entityId > 0) {
            ComboEdit combo = getView().getControl("operation");
            combo.setComboItems(makeComboItems(entityId));
        }
    }

    private List<ComboItem> makeComboItems(long entityId) {
        // Loads the input's runtime record from "iscx_resource_rtm" and merges its details. Each
        // entry in "operations" becomes one item whose value is operation_number, with a caption
        // from Util.getResourceLabel built from the label and number. If "operations" is missing,
        // the list is empty and the combo is emptied.
        final DynamicObject res = BusinessDataServiceHelper.loadSingle(entityId, "iscx_resource_rtm");
        final Map<String, Object> details = ResourceUtil.getMergedDetails(res);
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> operations = (List<Map<String, Object>>) details.get("operations");
        if (operations != null) {
            for (Map<String, Object> operation : operations) {
                final ComboItem item = new ComboItem();
                final String opNumber = D.s(operation.get("operation_number"));
                final String opLabel = D.s(operation.get("operation_label"));
                item.setCaption(new LocaleString(Util.getResourceLabel(opLabel, opNumber)));
                item.setValue(opNumber);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        if (name.equals("input")) {
            resetOperationCombo(e);
        }
    }

    private void resetOperationCombo(PropertyChangedArgs e) {
        // Only the first change-set entry is read. A first selection, where the old value is null,
        // keeps the existing rows. A cleared input, where the new value is null, still clears the
        // rows but leaves the old combo items. Both controls are refreshed because
        // clearfieldsAndCombo writes to the data entity directly.
        if (e.getChangeSet().length != 0) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            //上端数据提供方实体变更，则清空下端字段及操作内容
            if (oldValue != null && !oldValue.equals(newValue))
                clearfieldsAndCombo();
            if (newValue != null) {
                //上端数据提供方实体变更，则更新下端操作字段内容
                initOperationCombo(newValue.getLong("id"));
            }
            getView().updateView("operation");
            getView().updateView("fields");
        }
    }

    @Override
    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择单据实体模型。", "EntityLoadFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]);
    }

    private void clearfieldsAndCombo() {
        // Writes straight onto the data entity instead of using model.setValue, which is why
        // resetOperationCombo calls updateView for operation and fields afterwards.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection fields = dataEntity.getDynamicObjectCollection("fields");
        fields.clear();
        dataEntity.set("operation", null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        // Empty details, as for a new resource, skip all value setting and the super call; the
        // EXTENDS locking below still applies.
        if (!details.isEmpty()) {
            // Input and output are stored as maps, and only their "id" entry is written back into
            // the reference fields.
            model.setValue("input", ((Map<String, Object>) details.get("input")).get("id"));

            model.setValue("output", ((Map<String, Object>) details.get("output")).get("id"));
            model.setValue("proxy_user", details.get("proxy_user"));
            model.setValue("batch_size", details.get("batch_size"));
            model.setValue("operation", details.get("operation"));
            model.setValue("operation_options", details.get("operation_options"));

            super.bindResourceDetails(details, mode);
        }
        if (EditorMode.EXTENDS == mode) {
            //锁定继承后不允许编辑的文本字段
            getView().setEnable(Boolean.FALSE, "input", "operation", "output");
            //隐藏继承后不允许编辑的面板
            getView().setVisible(Boolean.FALSE, "advconbaritemap3");
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        // ResourceEditorUtil.toMap turns each reference into the map shape whose "id"
        // bindResourceDetails reads back.
        DynamicObject data_provider = (DynamicObject) model.getValue("input");
        details.put("input", ResourceEditorUtil.toMap(data_provider));
        DynamicObject output = (DynamicObject) model.getValue("output");
        details.put("output", ResourceEditorUtil.toMap(output));
        details.put("proxy_user", model.getValue("proxy_user"));
        details.put("batch_size", model.getValue("batch_size"));

        // Field rows are written here, while bindResourceDetails does not set them itself and
        // leaves them to the parent call.
        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
        details.put("operation", model.getValue("operation"));
        details.put("operation_options", model.getValue("operation_options"));
        return details;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (key.equals("proxy_user")) {
            long entityId = getModel().getDataEntity().getLong("input_id");
            // Without an input entity there are no fields to choose from. The resource is cast to
            // AbstractDataModel, so the input must be a data model resource.
            if (entityId == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请先选择单据实体模型。", "EntityLoadFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), 5000);
                return;
            }
            final Resource resource = ResourceUtil.getResource(entityId);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("【单据实体模型】没有字段可选，请检查。", "EntityLoadFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]));
                return;
            }
            // "single" asks for one field. The action id "setProxyUser" routes the picker's result
            // to closedCallBack.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("resourceId", entityId);
            param.put("single", Boolean.TRUE);
            FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "EntityLoadFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]), param, "setProxyUser");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // Any exception from handling the returned data is shown as a tip instead of being thrown.
        // The super call above is outside the try.
        try {
            if (action.equals("setProxyUser")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setProxyUser(returnData);
            }
        } catch (Throwable e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void setProxyUser(Object returnData) {
        // A non-list result or an empty list, as when the picker closes with no choice, leaves
        // proxy_user unchanged, and only the first entry is used. For example, a fullnumber of
        // "creator.id" gives "#{creator.id}", which hasDynamicProxyUser then treats as dynamic.
        if (returnData instanceof List) {
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.size() > 0) {
                Map<String, Object> map = dataList.get(0);
                getModel().setValue("proxy_user", "#{" + map.get("fullnumber") + "}");
            }
        }
    }
}
