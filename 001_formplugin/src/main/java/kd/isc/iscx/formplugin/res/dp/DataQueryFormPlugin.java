/*
 * Editor for "DataExtract.DataQuery" resources: an input model, an output model, a timestamp field
 * and three entry grids for filters, result fields and order-by fields. Loading goes through
 * bindResourceDetails and saving through collectResourceDetails, which use the same detail keys.
 * Clicks and double-clicks open field pickers, and each picker's result comes back in
 * closedCallBack under an action id equal to the grid or field key. Choosing a timestamp field
 * also adds that field to the result grid if it is not already there, and saving drops result rows
 * that have no field name.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 数据查询
 */
public class DataQueryFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        return "DataExtract.DataQuery";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 输入模型 、输出模型 、 资源选择器
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
        ResourceEditorUtil.bindResourceSelector(this, "output");
        Map<String, Object> openResSelectorParams = new HashMap<>();
        openResSelectorParams.put("showAddButton", Boolean.TRUE);
        openResSelectorParams.put("addResType", "DataModel.Struct");
        // The edit id is read once, when listeners are registered, from the model's current
        // input_id.
        openResSelectorParams.put("editResId", this.getModel().getValue("input_id"));
        ResourceEditorUtil.bindResourceSelector(this, null, openResSelectorParams, "input");

        // 添加单击事件监听器
        final EntryGrid filters = this.getControl("filters");
        final EntryGrid result_fields = this.getControl("result_fields");
        final EntryGrid order_by_fields = this.getControl("order_by_fields");

        filters.addCellClickListener(this);
        result_fields.addCellClickListener(this);
        order_by_fields.addCellClickListener(this);
        // Each of these keys is handled in click, which casts the source to TextEdit, so only text
        // edits should be registered here.
        this.addClickListeners("filter_column", "filter_value_fixed", "field_name", "sort_field", "ts_field");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获得当前单击事件的字段名
        final TextEdit source = (TextEdit) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Any failure, including a bad cast of the output resource, is caught and shown as an
        // error message.
        try {
            if("ts_field".equals(fieldKey)) {
                this.showTsFieldSelectForm();
            } else{
                // 分录行索引号
                int row = DataQueryUtil.getEntryRowIndex(this, fieldKey);
                // 弹出字段选择器表单
                DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, row);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void showTsFieldSelectForm() {
        long outputId = this.getModel().getDataEntity().getLong("output_id");
        // A value of 0 means no output model is chosen yet, so the user is told to pick one first.
        if(outputId == 0L){
            getView().showTipNotification(ResManager.loadKDString(
                "请先选择 ”实体 / 数据表 / 视图“ 模型。", "DataQueryFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), Integer.valueOf(5000));
        } else{
            Resource resource = ResourceUtil.getResource(outputId);
            // The cast assumes the output resource is a data model; any other type throws, and
            // click catches that.
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            // 输出模型没有字段时提示
            if(fields.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString(
                    "【实体 / 数据表 / 视图】没有字段可选，请检查。", "DataQueryFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
            } else{
                Map<String, Object> param = new HashMap<>();
                param.put("resourceId", outputId);
                // "single" asks for a single choice, and the "ts_field" action id sends the result
                // to setTsField.
                param.put("single", Boolean.TRUE);
                FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择时间戳字段", "DataQueryFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), param, "ts_field");
            }
        }
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = this.getModel();
        // The timestamp field is bound before bindDataModel2 and the default input model, and the
        // three grids are bound after them.
        model.setValue("ts_field", details.get("ts_field"));
        ScriptEditorUtil.bindDataModel2(details, model);
        DataQueryUtil.setDefaultInputModel(model);
        model.setValue("filters", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("filters"), "filters", model));
        model.setValue("result_fields", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("result_fields"), "result_fields", model));
        model.setValue("order_by_fields", DataQueryUtil.toObjectCollection((List<Map<String, Object>>) details.get("order_by_fields"), "order_by_fields", model));
        // In EXTENDS mode the models and timestamp field can't be changed, and the auto-fill
        // button is hidden.
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, "input", "output", "ts_field");
            getView().setVisible(Boolean.FALSE, new String[]{"auto_fill"});
        }
    }

    @Override
    protected void lockModel() {
        super.lockModel();
        // Locking also disables the model selectors, on top of the base lock.
        getView().setEnable(Boolean.FALSE, "input", "output");
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<>();
        // The keys mirror those read in bindResourceDetails, so saved details load back into the
        // same controls.
        details.put("ts_field", model.getValue("ts_field"));
        //输入、输出、脚本
        ScriptEditorUtil.collectDataModel2(details, model);
        details.put("filters", DataQueryUtil.toList(model, "filters"));
        details.put("result_fields", DataQueryUtil.toList(model, "result_fields"));
        details.put("order_by_fields", DataQueryUtil.toList(model, "order_by_fields"));
        return details;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Auto-fill runs after its operation has finished, not before.
        if ("auto_fill".equals(e.getOperateKey())) {
            DataQueryUtil.autofill(getView(), getModel());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // On save, result rows with no field name are removed from the entity through the
        // iterator, which avoids changing the collection outside the loop. The grid is then
        // refreshed.
        if ("save".equals(operationKey)) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("result_fields");
            Iterator<DynamicObject> iterator = collection.iterator();
            while (iterator.hasNext()) {
                DynamicObject obj = iterator.next();
                if (D.s(obj.get("field_name")) == null) {
                    iterator.remove();
                }
            }
            this.getView().updateView("result_fields");
        }
    }

    /**
     * Single clicks on the grids do nothing; only a double-click opens the field picker.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        //获得当前双击事件的字段名
        String fieldKey = cellClickEvent.getFieldKey();
        // The row comes straight from the event, so no lookup is needed.
        int row = cellClickEvent.getRow();
        try {
            DataQueryUtil.showFieldSelectForm(this, this.getModel(), fieldKey, row);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String action = closedCallBackEvent.getActionId();  // 获取来自哪个页面的回调
        try {
            // Every callback first goes to the resource selector handler, then is routed by action
            // id to the grid, fixed-value or timestamp handlers.
            ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);
            Object returnData = closedCallBackEvent.getReturnData();
            if(action.equals("filters") || action.equals("result_fields") || action.equals("order_by_fields")){
                DataQueryUtil.setFields(this.getModel(),this.getView(),returnData,action);
            } else if("filter_value_fixed".equals(action)) {
                DataQueryUtil.setFilterFixedValue(this.getModel(),this.getView(),returnData);
            } else if("ts_field".equals(action)) {
                this.setTsField(returnData);
            }
        } catch (Throwable e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Only the first returned entry is used, to match the single-choice picker; an empty list
     * throws, and closedCallBack shows that as a tip. The chosen fullnumber becomes ts_field and
     * is added as a new result row only if no existing row has it; if it is already listed, only
     * ts_field changes.
     */
    private void setTsField(Object returnData) {
        if(returnData instanceof List){
            Map<String, Object> data = ((List<Map<String, Object>>)returnData).get(0);
            String fullnumber = D.s(data.get("fullnumber"));
            this.getModel().setValue("ts_field",fullnumber);
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("result_fields");
            Set<String> existedFieldSet = DataQueryUtil.getExistedFieldSet(entries,"result_fields");
            if(!existedFieldSet.contains(fullnumber)){
                DynamicObject resultField = entries.addNew();
                DataQueryUtil.mapToEntry("result_fields",data,fullnumber,resultField);
                this.getView().updateView("result_fields");
            }
        }
    }
}
