/*
 * Edits a "DataMapping.FieldMapping" resource: an input and an output data model plus a grid of
 * mapping rows holding target column, source column, fixed value, aggregate function and vc_rule.
 * bindResourceDetails loads the grid from the stored details map, and collectResourceDetails
 * writes it back. The auto_mapping operation rebuilds every row through FieldMappingUtil. Clicking
 * or double-clicking src_column, tar_column or aggr_fn opens a selector form, and its result
 * returns in closedCallBack under action id "get_fields" or "get_aggr_fn". propertyChanged keeps
 * the system names in step with the chosen models and refuses the same model on both sides, and
 * save is cancelled when any row has both a source column and a fixed value.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;

public class TransferFieldFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        return "DataMapping.FieldMapping";
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        IDataModel model = getModel();
        if (!details.isEmpty()) {
            model.setValue("input", ((Map<String, Object>) details.get("input")).get("id"));
            model.setValue("src_system", details.get("src_system"));
            model.setValue("output", ((Map<String, Object>) details.get("output")).get("id"));
            model.setValue("tar_system", details.get("tar_system"));
            model.setValue("mapping_entries", toObjectCollection((List<Map<String, Object>>) details.get("mapping_entries")));
        }
    }

    @Override
    protected void lockModel() {
        super.lockModel();
        // Besides the base lock, the two model pickers are disabled so the chosen models stay
        // fixed while the editor is locked.
        getView().setEnable(Boolean.FALSE, new String[]{"input", "output"});
    }

    /**
     * Rebuilds the grid in place: existing rows are cleared first, then one row is added per
     * stored map in list order. seq is not restored from the map.
     */
    private DynamicObjectCollection toObjectCollection(List<Map<String, Object>> fields) {
        DynamicObjectCollection mapping_entries = getModel().getDataEntity(true).getDynamicObjectCollection("mapping_entries");
        mapping_entries.clear();

        for (Map<String, Object> entry : fields) {
            DynamicObject new_entry = mapping_entries.addNew();
            new_entry.set("id", entry.get("id"));
            new_entry.set("tar_column", entry.get("tar_column"));
            new_entry.set("tar_desc", entry.get("tar_desc"));
            new_entry.set("fixed_value", entry.get("fixed_value"));
            new_entry.set("src_column", entry.get("src_column"));
            new_entry.set("src_desc", entry.get("src_desc"));
            new_entry.set("aggr_fn", entry.get("aggr_fn"));
            // A missing rule stays null instead of being passed to ResourceEditorUtil.fromMap.
            if (entry.get("vc_rule") == null) {
                new_entry.set("vc_rule", null);
            } else
                new_entry.set("vc_rule", ResourceEditorUtil.fromMap((Map<String, Object>) entry.get("vc_rule")));

        }

        return mapping_entries;

    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = collectBasic(model);
        // Rows are serialised by ResourceEditorUtil.toList and stored beside the basic fields from
        // collectBasic.
        List<Map<String, Object>> mapping_entries = ResourceEditorUtil.toList((DynamicObjectCollection) model.getValue("mapping_entries"));
        details.put("mapping_entries", mapping_entries);
        return details;
    }

    /**
     * Stores each model as a map through ResourceEditorUtil.toMap, next to its system name.
     */
    private Map<String, Object> collectBasic(IDataModel model) {
        Map<String, Object> details = new HashMap<String, Object>();

        DynamicObject output = (DynamicObject) model.getValue("output");
        details.put("output", ResourceEditorUtil.toMap(output));
        details.put("tar_system", model.getValue("tar_system"));

        DynamicObject input = (DynamicObject) model.getValue("input");
        details.put("input", ResourceEditorUtil.toMap(input));
        details.put("src_system", model.getValue("src_system"));

        return details;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wires the detail viewers and model selectors first. Their callbacks are then handled by
        // ResourceEditorUtil.closedResourceSelector in closedCallBack.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output", "vc_rule");
        ResourceEditorUtil.bindResourceSelector(this, "input", "output");

        addClickListeners(new String[]{"tar_column", "src_column", "aggr_fn"});

        EntryGrid mapping_entries = getControl("mapping_entries");
        // Registering the grid listener is what makes cellDoubleClick fire.
        mapping_entries.addCellClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source must be a TextEdit. The handler expects at least one selected grid row
        // and uses the first selected index.
        TextEdit source = (TextEdit) evt.getSource();
        String fieldKey = source.getFieldKey();
        if ("src_column".equals(fieldKey)) {
            int[] entries = ((EntryGrid) getControl("mapping_entries")).getSelectRows();
            int row = entries[0];
            buildInputParams(row, fieldKey);
        } else if ("tar_column".equals(fieldKey)) {
            int[] entries = ((EntryGrid) getControl("mapping_entries")).getSelectRows();
            int row = entries[0];
            buildOutputParams(row, fieldKey);
        } else if (fieldKey.equals("aggr_fn")) {
            int[] entries = ((EntryGrid) getControl("mapping_entries")).getSelectRows();
            int row = entries[0];
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("$row", row);
            // Unlike the field selector, the row goes straight into params rather than into
            // customData. SetFilterUtil handles the return under "get_aggr_fn".
            FormOpener.showForm(this, "isc_aggr_fn_selecor", ResManager.loadKDString("选择聚合函数", "TransferFieldFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_aggr_fn");
        }
    }

    /**
     * Opens the target-field selector only when an output model is chosen (id 0 means none) and
     * that model has fields. Otherwise it shows a tip and returns.
     */
    private void buildOutputParams(int row, String fieldKey) {
        IDataModel model = getModel();
        long output_id = model.getDataEntity().getLong("output_id");
        if (output_id == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择目标数据。", "TransferFieldFormPlugin_1", "isc-iscx-platform-formplugin"), 2000);
            return;
        } else {
            Resource resource = ResourceUtil.getResource(output_id);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("【目标数据】没有字段可选，请检查。", "TransferFieldFormPlugin_2", "isc-iscx-platform-formplugin"));
                return;
            }
        }

        Map<String, Object> param = new HashMap<String, Object>();

        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("$row", row);
        // customData records the clicked row and which column was clicked. setFields reads them
        // back from each returned item.
        customData.put("#FLAG", fieldKey);
        param.put("customData", customData);

        param.put("resourceId", output_id);
        // Multiple selection is allowed. Each picked field fills the next row down from the
        // clicked row.
        param.put("single", Boolean.FALSE);
        FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "TransferFieldFormPlugin_3", "isc-iscx-platform-formplugin"), param, "get_fields");
    }

    /**
     * Mirrors buildOutputParams for the source side, using input_id and the source-field messages.
     */
    private void buildInputParams(int row, String fieldKey) {
        IDataModel model = getModel();
        long input_id = model.getDataEntity().getLong("input_id");

        if (input_id == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择源数据。", "TransferFieldFormPlugin_4", "isc-iscx-platform-formplugin"), 2000);
            return;
        } else {
            Resource resource = ResourceUtil.getResource(input_id);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("【源数据】没有字段可选，请检查。", "TransferFieldFormPlugin_5", "isc-iscx-platform-formplugin"));
                return;
            }
        }

        Map<String, Object> param = new HashMap<String, Object>();

        Map<String, Object> customData = new HashMap<String, Object>();
        customData.put("$row", row);
        customData.put("#FLAG", fieldKey);
        param.put("customData", customData);

        param.put("resourceId", input_id);
        param.put("single", Boolean.FALSE);
        FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "TransferFieldFormPlugin_3", "isc-iscx-platform-formplugin"), param, "get_fields");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Auto-mapping runs after the operation itself has completed.
        if ("auto_mapping".equals(args.getOperateKey())) {
            autoMap();

        }
    }

    /**
     * Needs both models chosen. It then discards every existing row and regenerates the grid.
     */
    private void autoMap() {
        long input_id;
        long output_id;
        IDataModel model = getModel();
        input_id = model.getDataEntity().getLong("input_id");
        output_id = model.getDataEntity().getLong("output_id");

        if (input_id == 0 || output_id == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择源数据和目标数据。", "TransferFieldFormPlugin_7", "isc-iscx-platform-formplugin"), 2000);
            return;
        }

        List<PropModelMappingItem> PropModelMappingItems = FieldMappingUtil.getPropModelMappingItemList(input_id, output_id);
        updateViewEntry(PropModelMappingItems);

    }

    private void updateViewEntry(List<PropModelMappingItem> PropModelMappingItems) {
        IDataModel model = getModel();

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection mapping_entries = dataEntity.getDynamicObjectCollection("mapping_entries");
        mapping_entries.clear();
        long output_id = model.getDataEntity().getLong("output_id");
        int index = 0;
        // Numbering starts at 0. The returned next seq is not needed here.
        FieldMappingUtil.addEntry(mapping_entries, PropModelMappingItems, index, output_id);
        dataEntity.set("mapping_entries", mapping_entries);
        // The view is refreshed explicitly so the grid shows the regenerated rows.
        getView().updateView("mapping_entries");


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            // Resource-selector returns are handed over before the action is inspected. Any
            // exception in this callback becomes a tip notification instead of propagating.
            ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);
            if (action.equals("get_fields")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setFields(returnData);
            } else if ("get_aggr_fn".equals(action)) {
                SetFilterUtil.setReturnVariable(closedCallBackEvent, getView(), "mapping_entries", "aggr_fn", "aggr_fn");
            }
        } catch (Throwable e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Return data that is not a List, or an empty list, leaves the grid untouched.
     */
    public void setFields(Object returnData) {
        if (returnData instanceof List) {
            IDataModel model = getModel();
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.size() > 0) {
                updateSelectorEntryByDataList(entries, dataList);
                getView().updateView("mapping_entries");
            }
        }
    }

    /**
     * Each returned item fills row $row plus its position in the list. For example, clicking row 2
     * and picking three fields writes rows 2, 3 and 4, appending rows past the end. A #FLAG of
     * src_column writes the source side, and any other flag writes the target side.
     */
    private void updateSelectorEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        int index = 0;
        for (Map<String, Object> map : dataList) {
            Map<String, Object> customData = (Map<String, Object>) map.get("customData");
            if ("src_column".equals(customData.get("#FLAG"))) {
                int row = D.i(customData.get("$row")) + index;
                DynamicObject object = addNewEntry(entries, row);
                object.set("src_column", map.get("fullnumber"));
                object.set("src_desc", buildDesc(map));
            } else {
                int row = D.i(customData.get("$row")) + index;
                DynamicObject object = addNewEntry(entries, row);
                object.set("tar_column", map.get("fullnumber"));
                object.set("tar_desc", buildDesc(map));
            }
            index++;
        }

    }

    /**
     * Returns the existing row when the index is inside the collection. Otherwise addNew appends
     * at the end, so the new row's position is the collection size, not necessarily row.
     */
    private DynamicObject addNewEntry(DynamicObjectCollection entries, int row) {
        if (entries.size() > row) {
            return entries.get(row);
        }
        DynamicObject object = entries.addNew();
        if (object == null) {
            object = entries.addNew();
            object.set("id", IDService.get().genLongId());
            object.set("seq", row);
        }
        return object;
    }

    private String buildDesc(Map<String, Object> map) {
        // Builds "fulllabel-type", then adds the localized primary-key and required suffixes in
        // that order when those flags are set.
        String desc = D.s(map.get("fulllabel")) + '-' + D.s(map.get("type"));
        if (D.x(map.get("is_primary_key"))) {
            desc += ResManager.loadKDString("-主键", "TransferFieldFormPlugin_10", "isc-iscx-platform-formplugin");
        }
        if (D.x(map.get("is_required"))) {
            desc += ResManager.loadKDString("-必填", "TransferFieldFormPlugin_11", "isc-iscx-platform-formplugin");
        }
        return desc;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field_name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is looked at.
        Object newValue = changeSet[0].getNewValue();
        IDataModel model = getModel();

        if ("input".equals(field_name)) {
            if (newValue == null) {
                model.setValue("src_system", null);
            } else {
                long id = ((DynamicObject) newValue).getLong("id");
                DynamicObject output = (DynamicObject) model.getValue("output");
                // Choosing the model already used as output shows a tip and restores the previous
                // input value.
                if (output != null && id == output.getLong("id")) {
                    getView().showTipNotification(ResManager.loadKDString("输入模型与输出模型不能相同。", "TransferFieldFormPlugin_12", "isc-iscx-platform-formplugin"));
                    model.setValue("input", changeSet[0].getOldValue());
                } else {
                    // src_system is the scope name of the newly chosen resource.
                    String scopeName = ResourceUtil.getResource(id).getScopeName();
                    model.setValue("src_system", scopeName);
                }
            }

        } else if ("output".equals(field_name)) {
            if (newValue == null) {
                model.setValue("tar_system", null);
            } else {
                long id = ((DynamicObject) newValue).getLong("id");
                DynamicObject input = (DynamicObject) model.getValue("input");
                // Same rule as for input: the output may not equal the current input model.
                if (input != null && input.getLong("id") == id) {
                    getView().showTipNotification(ResManager.loadKDString("输入模型与输出模型不能相同。", "TransferFieldFormPlugin_12", "isc-iscx-platform-formplugin"));
                    model.setValue("output", changeSet[0].getOldValue());
                } else {
                    String scopeName = ResourceUtil.getResource(id).getScopeName();
                    model.setValue("tar_system", scopeName);
                }

            }
        } else if ("tar_column".equals(field_name)) {
            DynamicObject row = model.getEntryRowEntity("mapping_entries", changeSet[0].getRowIndex());
            // Clearing the target column also blanks its description.
            if (D.s(changeSet[0].getNewValue()) == null)
                row.set("tar_desc", "");
            getView().updateView("mapping_entries");
        } else if ("src_column".equals(field_name)) {
            refreshFieldMapping(changeSet);
        }

    }

    /**
     * Clearing a source column also resets the description, aggregate function and vc_rule, which
     * only make sense together with a source.
     */
    private void refreshFieldMapping(ChangeData[] changeSet) {
        DynamicObject row = getModel().getEntryRowEntity("mapping_entries", changeSet[0].getRowIndex());
        if (D.s(changeSet[0].getNewValue()) == null) {
            row.set("src_desc", "");
            row.set("aggr_fn", "");
            row.set("vc_rule", null);
        }
        getView().updateView("mapping_entries");
    }


    @Override
    public void cellClick(CellClickEvent evt) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Before save, every row with both a fixed value and a source column adds one line, naming
        // its seq, to the message. One or more such rows cancel the save.
        if ("save".equals(operationKey)) {
            IDataModel model = getModel();
            DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject obj : mapping_entries) {
                String fixed_value = obj.getString("fixed_value");
                String src_column = obj.getString("src_column");

                if (!StringUtil.isEmpty(fixed_value) && !StringUtil.isEmpty(src_column)) {
                    sb.append(ResManager.loadKDString("第", "TransferFieldFormPlugin_13", "isc-iscx-platform-formplugin")).append(obj.get("seq")).append(ResManager.loadKDString("行不能同时配置源字段和直接赋值", "TransferFieldFormPlugin_14", "isc-iscx-platform-formplugin")).append('\n');
                }
            }
            if (sb.length() > 0) {
                args.setCancel(true);
                getView().showTipNotification(sb.toString());
            }


        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
        if ("src_column".equals(fieldKey)) {
            buildInputParams(row, fieldKey);

        } else if ("tar_column".equals(fieldKey)) {
            buildOutputParams(row, fieldKey);
        } else if (fieldKey.equals("aggr_fn")) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("$row", row);
            FormOpener.showForm(this, "isc_aggr_fn_selecor", ResManager.loadKDString("选择聚合函数", "TransferFieldFormPlugin_0", "isc-iscx-platform-formplugin"), params, "get_aggr_fn");
        }
    }
}
