/*
 * Backs the editor form for struct data-model resources, showing a nested list of field
 * definitions as a flat tree grid, "treeentryentity", in which each row's pid holds its parent
 * row's id and top-level rows use 0. Loading goes through bindResourceDetails and the recursive
 * createFieldEntry, and saving goes back through collectResourceDetails, which groups rows by pid
 * in coverToMap and rebuilds the nesting in returnJson. Before a save, the grouped rows are
 * checked for a digest format, which is filled in from common key fields when empty, and for
 * duplicate field names within one level. The page cache key "ID" carries the resource id from
 * binding to collecting. Grid listeners toggle the insert-child button, block retyping a struct
 * that has children, and open the enum editor and JSON import, whose results closedCallBack writes
 * back into the grid.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;

/**
 * Serves as the resource editor plugin and also as the grid's own row-click and cell-click
 * listener, so the same instance handles model events and grid clicks.
 */
public class StructFormPlugin extends AbstractResourceEditorFormPlugin implements RowClickEventListener, CellClickListener {

    @Override
    protected String getResourceType() {
        return "DataModel.Struct";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        // Hides the field toolbar in view mode, so rows cannot be added or removed there.
        getView().setVisible(EditorMode.VIEW != mode, "fields_toolbarap");
        getModel().setValue("digest_format", details.get("digest_format"));
        // Records the read-only state as a custom parameter so that cellClick can later pass it on
        // to the enum editor.
        getView().getFormShowParameter().setCustomParam("dm_readOnly", EditorMode.VIEW == mode);
        // A new resource has no id yet, so a long id is generated here; keeping it in the page
        // cache lets setBasicInfo reuse the same id on every collect instead of making a new one.
        String id = details.get("id") != null ? D.s(details.get("id")) : D.s(IDService.get().genLongId());
        getPageCache().put("ID", id);
        // Top-level rows get pid 0, the root key that returnJson starts from and that
        // chechDigestFormat reads.
        Long pid = 0L;
        Object f = details.get("fields");
        createFieldEntry(pid, f);
        // Caches the show parameter so the dm_readOnly value set above is still readable in later
        // events.
        getView().cacheFormShowParameter();
        FormUtil.setCatalogDisplayName(getView(), getModel());

    }

    /**
     * Appends one grid row per field map, depth-first, so each struct's children come directly
     * after it, with pid set to the parent field's id. Rows are only appended, never cleared, and
     * input that is not a List adds nothing.
     */
    @SuppressWarnings("unchecked")
    private void createFieldEntry(Long pid, Object fieldsValue) {
        DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        if (fieldsValue instanceof List) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>)fieldsValue;
            for (Map<String, Object> field : fields) {
                DynamicObject item = treeentryentity.addNew();
                item.set("id", field.get("id"));
                item.set("pid", pid);
                Object data_type = field.get("data_type");

                item.set("field", field.get("field"));
                item.set("label", field.get("label"));
                item.set("data_type", data_type);
                item.set("is_multiple", D.x(field.get("is_multiple")));
                item.set("is_required", D.x(field.get("is_required")));
                item.set("is_primary_key", D.x(field.get("is_primary_key")));
                item.set("is_private", D.x(field.get("is_private")));
                Object enum_values = field.get("enum_values");
                if (enum_values != null) {
                    // Enum values are kept in the row as JSON text; coverToMap parses them back
                    // into a map.
                    item.set("enum_values", Json.toString(enum_values, true));
                }

                Object subFields = field.get("fields");

                // Sub-fields are followed only for STRUCT fields, so nested fields under any other
                // type are dropped. For example, a STRUCT field with id 5 and two sub-fields
                // yields its own row plus two rows with pid 5.
                if (subFields != null && ("STRUCT".equals(data_type))) {
                    createFieldEntry(D.l(field.get("id")), subFields);
                }
            }
        }

    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        Map<String, Object> details = new HashMap<String, Object>();
        setBasicInfo(details);
        // For example, rows (id 1, pid 0), (id 2, pid 0, STRUCT) and (id 3, pid 2) group into
        // {0:[1,2], 2:[3]}; returnJson then puts fields [1,2] into details and fields [3] into row
        // 2's map.
        Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(getModel().getEntryEntity("treeentryentity"));
        returnJson(details, coverToMap, 0L);
        return details;
    }

    private void setBasicInfo(Map<String, Object> details) {
        String id = D.s(getPageCache().get("ID"));
        String number = D.s(getModel().getValue("number"));
        String name = D.s(getModel().getValue("name"));
        details.put("id", id);
        details.put("field", number);
        details.put("label", name);
        details.put("data_type", "STRUCT");
        details.put("digest_format", D.s(getModel().getValue("digest_format")));
    }

    /**
     * Rebuilds the nesting from the grouped rows by recursing into each STRUCT entry with its id
     * as the next pid, and adds child maps into their parent map in place. "fields" is set only
     * when the level has entries, so an empty struct gets no "fields" key. Rows whose pid cannot
     * be reached from 0 are never emitted.
     */
    private void returnJson(Map<String, Object> details, Map<Long, List<Map<String, Object>>> coverToMap, Long pid) {
        List<Map<String, Object>> list = coverToMap.get(pid);
        if (list == null) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>(list.size());
        for (Map<String, Object> map : list) {
            Object data_type = map.get("data_type");
            if ("STRUCT".equals(data_type)) {
                returnJson(map, coverToMap, D.l(map.get("id")));
            }
            fields.add(map);
        }
        if (!fields.isEmpty()) {
            details.put("fields", fields);
        }
    }

    /**
     * Turns each grid row into a field map keyed by pid, keeping grid order within each level; the
     * id comes from the row's primary key, which is the same value child rows hold as pid.
     */
    private Map<Long, List<Map<String, Object>>> coverToMap(DynamicObjectCollection entryEntity) {
        Map<Long, List<Map<String, Object>>> struct = new HashMap<Long, List<Map<String, Object>>>();
        for (DynamicObject item : entryEntity) {
            Long pid = item.getLong("pid");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", item.getPkValue());
            map.put("field", item.getString("field"));
            map.put("label", item.getString("label"));
            map.put("data_type", item.getString("data_type"));
            CommonUtil.putIfValueIsTrue(item.get("is_multiple"), map, "is_multiple");
            CommonUtil.putIfValueIsTrue(item.get("is_required"), map, "is_required");
            CommonUtil.putIfValueIsTrue(item.get("is_primary_key"), map, "is_primary_key");
            CommonUtil.putIfValueIsTrue(item.get("is_private"), map, "is_private");
            // Parses the stored JSON text back into a map, reversing the conversion done in
            // createFieldEntry and closedCallBack.
            if (D.s(item.get("enum_values")) != null) {
                map.put("enum_values", (Map) Json.toObject(D.s(item.get("enum_values"))));
            }
            // Creates the level's list on first sight of a pid and appends to it afterwards.
            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }

        }
        return struct;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the tree grid so that entryRowClick and cellClick receive its
        // clicks.
        EntryGrid treeentryentity = (EntryGrid) getView().getControl("treeentryentity");
        treeentryentity.addRowClickListener(this);
        treeentryentity.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate)args.getSource();
            // Adding a child row is allowed only under a selected STRUCT row; with no row selected
            // the index is -1, the data type stays null and the operation is cancelled.
            if ("insertentry".equals(oper.getOperateKey())) {
                int rowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                String dataType = rowIndex >= 0 ? entryEntity.get(rowIndex).getString("data_type") : null;
                if (!"STRUCT".equals(dataType)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("当前选中行：字段数据类型非【结构】，不能添加子节点。", "StructFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if ("save".equals(oper.getOperateKey())) {
                DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
                try {
                    Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(treeentryentity);
                    // 摘要字段配置检查
                    chechDigestFormat(coverToMap);
                    // 重复字段配置检查
                    checkDuplicateFromSameLevel(args, coverToMap);
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("保存失败，原因为：%s", "StructFormPlugin_8", "isc-iscx-platform-formplugin", new Object[0]), e.getMessage()),
                        ShowStackTraceUtil.getErrorMsg(e));
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * Acts only when no digest format is set, and looks only at top-level rows. If there are no
     * top-level rows it does nothing and the save goes on. Otherwise, top-level fields matching
     * the listed key names, compared without case, are passed to setDigestFormat, which throws
     * when none match.
     */
    private void chechDigestFormat(Map<Long, List<Map<String, Object>>> coverToMap) {
        String digest_format = D.s(getModel().getValue("digest_format"));
        List<Map<String, Object>> items = coverToMap.get(0L);
        if (digest_format == null) {
            if (items != null && !items.isEmpty()) {
                Set<String> df = new HashSet<String>();
                for (Map<String, Object> item : items) {
                    String field = D.s(item.get("field"));
                    if (("number".equalsIgnoreCase(field)) || ("name".equalsIgnoreCase(field)) || ("billno".equalsIgnoreCase(field)) || ("FNumber".equalsIgnoreCase(field))
                        || ("FName".equalsIgnoreCase(field)) || ("FBillNo".equalsIgnoreCase(field))) {
                        df.add(field);
                    }
                }
                setDigestFormat(df);
            }
        }
    }

    /**
     * Joins each field name as a #{name} placeholder. For example, {number, name} gives
     * "#{number}#{name}" or the reverse, because the HashSet sets the order. The value is written
     * to the model before the save proceeds, so it is stored with the resource.
     */
    private void setDigestFormat(Set<String> df) {
        if (!df.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : df) {
                sb.append("#{");
                sb.append(s);
                sb.append('}');
            }
            getModel().setValue("digest_format", sb.toString());
            getView().updateView("digest_format");
        } else {
            throw new IscBizException(ResManager.loadKDString(
                "摘要字段不允许为空。当前字段详细配置分录无法获取：如名称、编码等常用摘要字段，无法便捷生成摘要字段，请手工配置。", "StructFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Checks each pid group on its own, so the same name under different parents is allowed; names
     * are compared exactly, with case. For example, fields a, b, a under one parent put a into
     * errorSet. Each level with duplicates shows its own tip and cancels the save.
     */
    private void checkDuplicateFromSameLevel(final BeforeDoOperationEventArgs args, Map<Long, List<Map<String, Object>>> coverToMap) {
        Iterator<Entry<Long, List<Map<String, Object>>>> iterator = coverToMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, List<Map<String, Object>>> entry = iterator.next();
            List<Map<String, Object>> value = entry.getValue();
            Set<String> set = new HashSet<>();
            Set<String> errorSet = new HashSet<String>();
            for (Map<String, Object> map : value) {
                String field = D.s(map.get("field"));
                if (set.contains(field)) {
                    errorSet.add(field);
                } else {
                    set.add(field);
                }
            }
            if (errorSet.size() > 0) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("保存失败，详细配置分录同层级下存在相同字段名的节点：%s，请重新配置。", "StructFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]),
                    errorSet.toString()), 3000);
                args.setCancel(true);
            }
        }
    }

    /**
     * Stops changing a STRUCT row to another type while any row names it as parent, since those
     * children would lose their struct. The old value is read from the model because the posted
     * value is not applied yet, and updateView puts the old type back on screen. A change into
     * STRUCT, or away from an empty STRUCT, passes through.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit)e.getSource();
            if ("data_type".equals(fieldEdit.getKey())) {
                Object newValue = e.getValue();
                DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                DynamicObject oldRowData = treeentryentity.get(e.getRowIndex());
                String oldValue = D.s(oldRowData.get("data_type"));
                if ((!"STRUCT".equals(newValue)) && ("STRUCT".equals(oldValue))) {
                    int rowIndex = e.getRowIndex();
                    Object pkValue = treeentryentity.get(rowIndex).getPkValue();
                    if (hasChildren(treeentryentity, pkValue)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("当前节点原数据类型为【结构】，且已存在下级节点，不允许直接更改为简单值类型，建议删除其下级节点后，重新定义", "StructFormPlugin_9",
                                "isc-iscx-platform-formplugin", new Object[0]));
                        getView().updateView("data_type", rowIndex);
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The insert-child button is toggled only when a single row's type changed; bulk changes
        // leave it as it is.
        if (changeSet.length == 1 && "data_type".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            getView().setVisible("STRUCT".equals(newValue), "insertentry");
        }
    }

    /**
     * Linear scan that reports whether any row's pid equals the given id, that is, whether the row
     * has children.
     */
    private boolean hasChildren(DynamicObjectCollection treeentryentity, Object id) {
        for (DynamicObject entity : treeentryentity) {
            Object pid = entity.get("pid");
            if (id.equals(pid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row index of -1 means no row was hit, so the button state is left unchanged.
     */
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        int row = evt.getRow();
        if (-1 == row) {
            return;
        }

        DynamicObject focusRow = entryEntity.get(row);
        String dataType = focusRow.getString("data_type");
        // Shows the insert-child button only for STRUCT rows, matching the rule enforced in
        // beforeDoOperation.
        getView().setVisible("STRUCT".equals(dataType), "insertentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        OperationResult result = e.getOperationResult();
        // Follow-up actions run only after a successful operation.
        if ((result == null) || (!result.isSuccess())) {
            return;
        }

        String operateKey = e.getOperateKey();
        if ("json_import".equals(operateKey)) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Opens the JSON import form; its result comes back to closedCallBack under the
            // "childData" action.
            FormOpener.showForm(this, "iscx_json_import", ResManager.loadKDString("json导入", "StructFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]), params, "childData");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // An import replaces the whole grid: existing rows are cleared, then the imported tree is
        // rebuilt with its top level under pid 0.
        if (("childData".equals(actionId)) && (returnData instanceof Map)) {
            Object jsonTag = ((Map) returnData).get("jsonTag");
            DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            treeentryentity.clear();
            this.createFieldEntry(0L, jsonTag);
            getView().updateView("treeentryentity");
        } else if (("returnEnumValues".equals(actionId)) && (returnData instanceof Map)) {
            Object new_values = ((Map) returnData).get("new_values");
            DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            // The row index comes back from the enum editor as it was sent in cellClick; a
            // negative index writes nothing but still refreshes the grid.
            int row_index = D.i(((Map) returnData).get("row_index"));
            if (row_index >= 0) {
                treeentryentity.get(row_index).set("enum_values", Json.toString(new_values, true));
            }
            getView().updateView("treeentryentity");
        }
    }

    /**
     * Opens the enum editor only for rows of type ENUM, passing the row's current JSON, its index
     * and the read-only flag; the edited values return under "returnEnumValues".
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("enum_values".equals(fieldKey)) {
            int clickEventRow = cellClickEvent.getRow();
            DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity").get(clickEventRow);
            if (!"ENUM".equals(D.s(row.get("data_type")))) {
                getView().showTipNotification(
                    ResManager.loadKDString("当前配置行非枚举类型，不允许编辑枚举详情。", "StructFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]));
                return;
            }

            String enumValues = row.getString("enum_values");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("old_values", enumValues);
            params.put("row_index", clickEventRow);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            params.put("dm_readOnly", customParams.get("dm_readOnly"));
            FormOpener.showForm(this, "iscx_dm_enum_editor", null, params, "returnEnumValues");
        }

    }

    /**
     * Left empty; double clicks need no handling here.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

}
