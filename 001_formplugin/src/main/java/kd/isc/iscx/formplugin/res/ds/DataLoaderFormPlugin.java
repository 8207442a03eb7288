/*
 * Edits the field entry grid ("fields") of a data-load resource against the model chosen in
 * "input_id". Rows can be filled from every field of that model, from a JSON sample parsed in a
 * child form, from a field-mapping resource picked in an F7 list, or one field at a time in a
 * field-select form. Child forms and confirmations report back through closedCallBack and
 * confirmCallBack, keyed by action IDs that match the ones passed when the form or dialog was
 * opened. Before "checkandsave" it walks dotted candidate-key names through the model schema and
 * asks for confirmation before invoking "save" when a prefix is not an entries field.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * Base editor: getResourceType and collectResourceDetails throw UnsupportedOperationException, so
 * a concrete subclass must override both before the editor can be used.
 */
public class DataLoaderFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {
    @Override
    protected String getResourceType() {
        throw new UnsupportedOperationException("todo-extends");
    }

    /**
     * Binds the details viewer to the "input" model, listens for clicks on the "field_name"
     * control, and listens to grid cells so that double-clicking the field_name column also opens
     * the field picker.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input");
        EntryGrid fields = (EntryGrid) getView().getControl("fields");
        addClickListeners("field_name");
        fields.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        try {
            if ("checkandsave".equals(operationKey)) {
                checkCandidateKey(args);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Only dotted candidate keys are checked. For example, if "org.number" is grouped so that
     * "org" maps to a nested map, and "org" is not an entries field in the input schema, then
     * "org" lands in errorFields and the user is asked to confirm.
     */
    private void checkCandidateKey(BeforeDoOperationEventArgs args) {
        Set<String> candidateKeys = getAllCandidateKeys();
        Map<String, Object> multiLevelCandiKey = groupByFieldName(candidateKeys);
        Set<String> errorFields = new HashSet<>();
        StructSchema structSchema = getEntitySchema();
        innerCheckCandidateKeyRecursively(structSchema, "", multiLevelCandiKey, errorFields);
        // A "Yes" answer comes back to confirmCallBack under id "confirmSave", which then invokes
        // "save"; "No" saves nothing.
        if (errorFields.size() > 0) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmSave");
            this.getView().showConfirm(buildTipMsg(candidateKeys, errorFields), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else {
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Lists each candidate key that starts with an error field. Matching is a plain string prefix
     * test, so one key is appended once for every error field it starts with.
     */
    private String buildTipMsg(Set<String> candidateKeys, Set<String> errorFields) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("以下候选键可能导致实体操作失败：", "DataLoaderFormPlugin_9", "isc-iscx-platform-formplugin", new Object[0]));
        for (String candidateKey : candidateKeys) {
            for (String errorField : errorFields) {
                if (candidateKey.startsWith(errorField)) {
                    sb.append("\r\n");
                    sb.append(candidateKey);
                }
            }
        }
        sb.append("\r\n").append(ResManager.loadKDString("候选键除了分录字段，其他类型字段后缀均不能有“.”，请确认是否继续保存？",
            "DataLoaderFormPlugin_10", "isc-iscx-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * Assumes the resource behind input_id is an AbstractDataModel; its data type is the root
     * struct that candidate-key paths are resolved against.
     */
    private StructSchema getEntitySchema() {
        // 获取实体schema。
        long entityId = this.getModel().getDataEntity().getLong("input_id");
        Resource resource = ResourceUtil.getResource(entityId);
        return ((AbstractDataModel) resource).getDataType();
    }

    /**
     * A Map value means the segment has further segments below it. Entries fields are descended
     * into through their list element struct, with the prefix extended by "." (for example "entry"
     * becomes "entry."), so nested errors are reported by their full dotted name. Any other field
     * type with sub-segments is recorded as an error. Leaf segments, whose values are not maps,
     * are never checked.
     */
    private void innerCheckCandidateKeyRecursively(StructSchema structSchema, String prefix, Map<String, Object> multiLevelCandiKey, Set<String> errorFields) {
        for (Map.Entry<String, Object> entry : multiLevelCandiKey.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            String fullName = prefix + fieldName;
            if (value instanceof Map) {
                Field field = structSchema.getField(fieldName);
                if (field.isEntriesType()) {
                    ListType listType = (ListType) field.getType();
                    innerCheckCandidateKeyRecursively((StructSchema) listType.getElementType(), fullName + ".", (Map) value, errorFields);
                } else {
                    errorFields.add(fullName);
                }
            }
        }
    }

    /**
     * Each key is split on "." and the segment array is passed to SQLUtil.addEntryProperty. The
     * resulting map is what innerCheckCandidateKeyRecursively walks, where a Map value marks a
     * segment that has more segments below it.
     */
    private Map<String, Object> groupByFieldName(Set<String> candidateKeys) {
        Map<String, Object> multiLevelCandiKey = new HashMap<>();
        for (String candidateKey : candidateKeys) {
            SQLUtil.addEntryProperty(multiLevelCandiKey, candidateKey.split("\\."));
        }
        return multiLevelCandiKey;
    }

    /**
     * Collects only rows that are flagged is_candidate_key and whose name contains a dot.
     * Top-level names have no path to check.
     */
    private Set<String> getAllCandidateKeys() {
        Set<String> candidateKeys = new HashSet<>();
        DynamicObjectCollection fields = this.getModel().getDataEntity(true).getDynamicObjectCollection("fields");
        for (DynamicObject field : fields) {
            String fieldName = D.s(field.get("field_name"));
            if (fieldName != null && fieldName.contains(".") && D.x(field.get("is_candidate_key"))) {
                candidateKeys.add(fieldName);
            }
        }
        return candidateKeys;
    }

    /**
     * Three operation keys are handled. json_import and fill_from_mapping both need a nonzero
     * input_id, otherwise a 5000 ms tip is shown. Errors thrown by auto_fill are shown as error
     * messages.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("auto_fill".equals(args.getOperateKey())) {
            try {
                autofill();
            } catch (Throwable e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        } else if ("json_import".equals(args.getOperateKey())) {
            long inputId = getModel().getDataEntity().getLong("input_id");
            if (inputId == 0) {
                getView().showTipNotification(getTipMessage(), 5000);
            } else {
                FormOpener.showForm(this, "iscx_json_import", ResManager.loadKDString("从json示例数据解析字段", "DataLoaderFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), null, "json_import");
            }
        } else if ("fill_from_mapping".equals(args.getOperateKey())) {
            long inputId = getModel().getDataEntity().getLong("input_id");
            if (inputId == 0) {
                getView().showTipNotification(getTipMessage(), 5000);
            } else {
                // The same "fill_from_mapping" string is used as the confirm id here and later as
                // the F7 close action id handled in closedCallBack.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("fill_from_mapping");
                this.getView().showConfirm(
                    ResManager.loadKDString("选择字段映射组件，并根据映射结果自动填充字段信息。此操作将清空已有字段信息，是否继续？",
                        "DataLoaderFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
            }
        }
    }

    /**
     * "Yes" on fill_from_mapping opens an F7 list of FieldMapping resources whose
     * output_data_model is the current input model. "Yes" on confirmSave runs "save". Any other
     * answer does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("fill_from_mapping".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            long inputId = getModel().getDataEntity().getLong("input_id");
            QFilter filter = new QFilter("type", "=", "DataMapping.FieldMapping");
            filter.and("output_data_model", "=", inputId);
            FormOpener.showF7(this, "iscx_resource", new QFilter[]{filter}, "fill_from_mapping", false);
        } else if ("confirmSave".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Replaces the whole grid with every field of the input model from Util.getAllFields, so any
     * rows edited by hand are lost.
     */
    private void autofill() {
        long entityId = D.l(getModel().getValue("input_id"));
        if (entityId != 0) {
            List<Map<String, Object>> fieldList = Util.getAllFields(entityId);
            DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(fields, fieldList));
            getView().updateView("fields");
        } else {
            getView().showTipNotification(getTipMessage());
        }
    }

    /**
     * Subclasses override this to name their own kind of model in the "choose a model first" tip.
     */
    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择模型。", "DataLoaderFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]);
    }

    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        bindEntries(details);
    }

    /**
     * Loads the "fields" list saved in the resource details into the entry grid through
     * ResourceEditorUtil.toObjectCollection.
     */
    protected void bindEntries(Map<String, Object> details) {
        IDataModel model = getModel();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection fieldEntries = dataEntity.getDynamicObjectCollection("fields");
        List<Map<String, Object>> fieldList = (List<Map<String, Object>>) details.get("fields");
        model.setValue("fields", ResourceEditorUtil.toObjectCollection(fieldEntries, fieldList));
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        throw new UnsupportedOperationException("todo-extends");
    }

    /**
     * Requires a selected grid row: the picker is opened for the first selected row index.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("field_name")) {
            EntryGrid grid = (EntryGrid) getControl("fields");
            int selectRow = grid.getSelectRows()[0];
            openSelectFieldForm(selectRow);
        }
    }

    /**
     * Single clicks do nothing; only double-clicks on field_name open the picker.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("field_name".equals(fieldKey)) {
            openSelectFieldForm(cellClickEvent.getRow());
        }
    }

    /**
     * The launching row index travels in customData, and updateJudgeFieldsByDataList reads it back
     * from the first returned record. An input model with no fields shows a tip instead of opening
     * the form.
     */
    private void openSelectFieldForm(int row) {
        // 打开选择字段窗口。
        long entityId = getModel().getDataEntity().getLong("input_id");
        // 未选择模型时不弹出选择字段窗口，提示先选择模型。
        if (entityId == 0) {
            getView().showTipNotification(getTipMessage(), 5000);
        } else {
            Resource resource = ResourceUtil.getResource(entityId);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("【目标资源模型】没有字段可选，请检查", "DataLoaderFormPlugin_2", "isc-iscx-platform-formplugin",
                    new Object[0]));
            } else {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customData = new HashMap<>();
                customData.put("row", row);
                param.put("customData", customData);
                param.put("resourceId", entityId);
                FormOpener.showForm(this, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataLoaderFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), param,
                    "setFields");
            }
        }
    }

    /**
     * Dispatches on the close action id. Any exception while applying the returned data is shown
     * as a tip with its message.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        try {
            if (action.equals("setFields")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setFields(returnData);
            } else if (action.equals("json_import")) {
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    compareFieldAndSetFields((List<Map<String, Object>>) returnData.get("jsonTag"));
                }
            } else if (action.equals("fill_from_mapping")) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (selectedRows != null && !selectedRows.isEmpty()) {
                    // Only the first selected mapping resource is used.
                    fillFieldsFromMapping(D.l(selectedRows.get(0).getPrimaryKeyValue()));
                }
            }
        } catch (Throwable e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Keeps the input model fields whose name equals a mapping entry's tar_column, in mapping
     * order. For example, with tar_columns [code, name, x] and model fields code and name, two
     * rows result. A repeated tar_column adds the same field twice. Unlike the JSON path, an empty
     * result still clears the grid.
     */
    private void fillFieldsFromMapping(long fieldMappingId) {
        long inputId = getModel().getDataEntity().getLong("input_id");
        List<Map<String, Object>> commonFields = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> allFields = Util.getAllFields(inputId);
        Map<String, Map<String, Object>> fieldMap = new HashMap<>(allFields.size());
        for (Map<String, Object> f : allFields) {
            fieldMap.put(D.s(f.get("field_name")), f);
        }
        Map<String, Object> details = ResourceUtil.getDetailsByResId(fieldMappingId);
        List<Map<String, Object>> mapping_entries = (List<Map<String, Object>>) details.get("mapping_entries");
        for (Map<String, Object> map : mapping_entries) {
            String tarColumn = D.s(map.get("tar_column"));
            Map<String, Object> field = fieldMap.get(tarColumn);
            if (field != null) {
                commonFields.add(field);
            }
        }
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
        getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(collection, commonFields));
        this.getView().updateView("fields");
    }

    /**
     * Anything other than a non-empty list is ignored and leaves the grid unchanged.
     */
    private void setFields(Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            List<Map<String, Object>> dataList = (List) returnData;
            if (dataList.size() > 0) {
                updateJudgeFieldsByDataList(entries, dataList);
                this.getView().updateView("fields");
            }
        }
    }

    /**
     * Keeps the model fields whose dotted names appear among the flattened JSON leaves. With no
     * match, the grid is left as it was and only a tip is shown.
     */
    private void compareFieldAndSetFields(List<Map<String, Object>> fields) {
        long inputId = getModel().getDataEntity().getLong("input_id");
        List<Map<String, Object>> commonFields = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> allFields = Util.getAllFields(inputId);
        Map<String, Map<String, Object>> fieldMap = new HashMap<>(allFields.size());
        for (Map<String, Object> f : allFields) {
            fieldMap.put(D.s(f.get("field_name")), f);
        }
        compFields(commonFields, fields, fieldMap, "");
        if (commonFields.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("目标数据模型中没有字段与导入的json相匹配，请检查导入是否来源于目标数据模型。",
                    "DataLoaderFormPlugin_8", "isc-iscx-platform-formplugin", new Object[0]),
                5000);
        } else {
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("fields");
            getModel().setValue("fields", ResourceEditorUtil.toObjectCollection(collection, commonFields));
            this.getView().updateView("fields");
            this.getView().showTipNotification(ResManager.loadKDString("请检查导入的字段", "DataLoaderFormPlugin_7",
                "isc-iscx-platform-formplugin", new Object[0]), 5000);
        }
    }

    /**
     * Builds dotted names from the JSON tree. For example, a STRUCT node "head" holding child
     * "code" yields "head.code", which is then looked up in fieldMap. STRUCT nodes are only
     * descended into and are never added themselves.
     */
    private void compFields(List<Map<String, Object>> commonFields, List<Map<String, Object>> fields, Map<String, Map<String, Object>> fieldMap, String parentName) {
        for (Map<String, Object> f : fields) {
            String name = D.s(f.get("field"));
            String fullname = (StringUtil.isEmpty(parentName) ? "" : parentName + ".") + name;
            Map<String, Object> field = fieldMap.get(fullname);
            if ("STRUCT".equals(f.get("data_type"))) {
                List<Map<String, Object>> fieldChildren = (List<Map<String, Object>>) f.get("fields");
                compFields(commonFields, fieldChildren, fieldMap, fullname);
            } else {
                if (field != null) {
                    commonFields.add(field);
                }
            }
        }
    }

    /**
     * If the first record's customData is not a Map, the whole result is ignored. One record
     * overwrites the launching row in place. Several records are appended as new rows instead.
     */
    private void updateJudgeFieldsByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map) customData).get("row"));
            // 已经存在的字段。
            Set<String> fieldSet = getExistedFieldSet(entries);
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet);
            } else {
                // 删除第index行为空的数据。
                DynamicObject entry = getModel().getEntryRowEntity("fields", index);
                if (StringUtil.isEmpty(entry.getString("field_name"))) {
                    entries.remove(index);
                }
                updateFields(entries, dataList, fieldSet);
            }
        }
    }

    /**
     * fieldSet is built once before the loop, so only names already in the grid are skipped; new
     * rows get a freshly generated long id.
     */
    private void updateFields(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                DynamicObject entry = entries.addNew();
                entry.set("id", ID.genLongId());
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("fulllabel"));
            }
        }
    }

    /**
     * Overwrites the launching row, including a new id. If the chosen name already exists anywhere
     * in the grid, even in this row, the row is left unchanged and a tip names the field.
     */
    private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            DynamicObject entry = getModel().getEntryRowEntity("fields", index);
            entry.set("id", ID.genLongId());
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("fulllabel"));
        } else {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("字段【%s】已存在。", "DataLoaderFormPlugin_11", "isc-iscx-platform-formplugin", new Object[0]), field));
        }
    }

    /**
     * Rows whose field_name is null are left out of the set.
     */
    private Set<String> getExistedFieldSet(DynamicObjectCollection entries) {
        Set<String> fieldSet = new HashSet<>();
        for (DynamicObject selector : entries) {
            String field = D.s(selector.get("field_name"));
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }
}
