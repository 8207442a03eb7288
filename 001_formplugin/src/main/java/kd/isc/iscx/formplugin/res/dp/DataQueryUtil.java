/*
 * Static helpers that move the three grid entries of a data query editor ("filters",
 * "result_fields", "order_by_fields") between the form's entry rows and lists of maps, and drive
 * the field picker dialog. Editors call toList when saving and toObjectCollection when loading,
 * and the entry name chooses which columns are copied. showFieldSelectForm opens
 * "iscx_res_field_select" with the target row stored under customData "$row". The dialog's
 * returned list comes back through setFields or setFilterFixedValue, which read that row index to
 * overwrite the row or append new ones. Duplicate field names are rejected for result and sort
 * entries but allowed for filters.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * Package-private holder of static methods only; no state is kept between calls, and every method
 * works on the model or view passed in.
 */
class DataQueryUtil {

    /**
     * 设置默认查询条件参数
     *
     * @param model 数据包对象
     */
    static void setDefaultInputModel(IDataModel model) {
        // Only an empty "input" is filled, so a parameter model the user already chose is never
        // overwritten.
        Object input = model.getValue("input");
        if (input == null) {
            QFilter filter = new QFilter("number", "=", "EMPTY_QUERY_PARAMS");
            // Looks up the resource whose number is EMPTY_QUERY_PARAMS; if no such resource
            // exists, "input" is simply left empty.
            DynamicObject res = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
            if (res != null) {
                model.setValue("input", res.get("id"));
            }
        }
    }

    /**
     * 自动填充
     *
     * @param model
     */
    static void autofill(IFormView view, IDataModel model) {
        // A value of 0 means no entity, table or view has been chosen yet, so nothing is filled
        // and a tip is shown instead.
        long entityId = D.l(model.getValue("output_id"));
        if (entityId != 0L) {
            List<Map<String, Object>> fields = Util.getAllFields(entityId);
            // toObjectCollection clears the existing result rows first, so auto fill replaces the
            // whole entry with every field of the model rather than merging.
            model.setValue("result_fields", toObjectCollection(fields, "result_fields", model));
            view.updateView("result_fields");
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择实体 / 数据表 / 视图。", "DataQueryFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
        }

    }

    /**
     * Builds one map per grid row in row order and tags each with a 1-based "$seq"; for example
     * three rows give $seq 1, 2 and 3. The entry name comes from the collection's type, and
     * objectToMap uses it to pick the columns to copy.
     */
    static List<Map<String, Object>> toList(IDataModel model, String entryEntity) {
        DynamicObjectCollection entries = model.getEntryEntity(entryEntity);
        List<Map<String, Object>> list = new LinkedList<>();
        String entryName = entries.getDynamicObjectType().getName();
        int i = 0;
        for (DynamicObject entry : entries) {
            Map<String, Object> map = new HashMap<>();
            map.put("$seq", ++i);
            objectToMap(entry, map, entryName);
            list.add(map);
        }
        return list;

    }

    /**
     * 设置分录实体值
     *
     * @param entry
     * @param rowMap
     * @param entryName
     */
    static void objectToMap(DynamicObject entry, Map<String, Object> rowMap, String entryName) {
        // A row whose id gives 0 (for example a row never saved) receives a freshly generated id,
        // so every returned map carries a non-zero id.
        long id = D.l(entry.get("id")) == 0 ? (IDService.get()).genLongId() : D.l(entry.get("id"));
        rowMap.put("id", id);
        if ("filters".equals(entryName)) {
            // The bracket and link columns exist only on some filter entry types, so the property
            // collection is checked before reading them.
            boolean isDataQueryFilter = entry.getDataEntityType().getProperties().containsKey("filter_left_bracket");
            if (isDataQueryFilter) {
                rowMap.put("filter_left_bracket", entry.get("filter_left_bracket"));
                rowMap.put("filter_right_bracket", entry.get("filter_right_bracket"));
                rowMap.put("filter_link", entry.get("filter_link"));
            }
            rowMap.put("filter_column", entry.get("filter_column"));
            rowMap.put("filter_label", entry.get("filter_label"));
            rowMap.put("filter_compare", entry.get("filter_compare"));
            rowMap.put("filter_value_fixed", entry.get("filter_value_fixed"));
        } else if ("result_fields".equals(entryName)) {
            rowMap.put("field_name", entry.get("field_name"));
            rowMap.put("data_type", entry.get("data_type"));
            rowMap.put("field_label", entry.get("field_label"));
        } else if ("order_by_fields".equals(entryName)) {
            rowMap.put("sort_field", entry.get("sort_field"));
            rowMap.put("sort_field_label", entry.get("sort_field_label"));
            rowMap.put("sort_mode", entry.get("sort_mode"));
        }
    }

    /**
     * Works on the live entry collection of the data entity: it is cleared, then one row is
     * appended per map, so a null or empty list leaves the entry empty. The same collection is
     * returned so callers can hand it to setValue.
     */
    static DynamicObjectCollection toObjectCollection(List<Map<String, Object>> list, String entryName, IDataModel model) {
        DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
        entries.clear();
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> rowMap : list) {
                DynamicObject entry = entries.addNew();
                mapToObject(rowMap, entry, entryName);
            }
        }
        return entries;
    }

    /**
     * Column copying is chosen by entry name; an entry name other than the three known ones leaves
     * the new row with default values.
     */
    private static void mapToObject(Map<String, Object> rowMap, DynamicObject entry, String entryName) {
        if ("filters".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("filter_column", rowMap.get("filter_column"));
            entry.set("filter_label", rowMap.get("filter_label"));
            entry.set("filter_compare", rowMap.get("filter_compare"));
            entry.set("filter_value_fixed", rowMap.get("filter_value_fixed"));
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();

            //数据查询模型过滤条件属性更多
            boolean isDataQueryFilter = properties.containsKey("filter_left_bracket");
            if (isDataQueryFilter) {
                entry.set("filter_left_bracket", rowMap.get("filter_left_bracket"));
                entry.set("filter_right_bracket", rowMap.get("filter_right_bracket"));
                entry.set("filter_link", rowMap.get("filter_link"));
            }
            // param_label is written only when the entry type defines it, so the same map layout
            // works for filter types with and without that column.
            if (properties.containsKey("param_label")) {
                entry.set("param_label", rowMap.get("param_label"));
            }
        } else if ("result_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("field_name", rowMap.get("field_name"));
            entry.set("data_type", rowMap.get("data_type"));
            entry.set("field_label", rowMap.get("field_label"));
        } else if ("order_by_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("sort_field", rowMap.get("sort_field"));
            entry.set("sort_field_label", rowMap.get("sort_field_label"));
            entry.set("sort_mode", rowMap.get("sort_mode"));
        }
    }

    /**
     * 显示字段选择弹框
     *
     * @param form
     * @param model
     * @param fieldKey
     * @param row
     */
    static void showFieldSelectForm(AbstractResourceEditorFormPlugin form, IDataModel model, String fieldKey, int row) {
        // The three column keys open the picker over the output model's fields;
        // "filter_value_fixed" instead picks from the query parameter model in single-select mode.
        // Any other key does nothing.
        if ("filter_column".equals(fieldKey)) {
            showOutputForm(form, model, row, fieldKey);
        } else if ("field_name".equals(fieldKey)) {
            showOutputForm(form, model, row, fieldKey);
        } else if ("sort_field".equals(fieldKey)) {
            showOutputForm(form, model, row, fieldKey);
        } else if ("filter_value_fixed".equals(fieldKey)) {
            // An input_id of 0 means no parameter model is chosen; the tip stays for 5000 ms and
            // no dialog opens.
            long input_id = model.getDataEntity().getLong("input_id");
            if (input_id == 0) {
                form.getView().showTipNotification(ResManager.loadKDString("请先选择查询条件参数。", "DataQueryFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), Integer.valueOf(5000));
                return;
            }
            Resource resource = ResourceUtil.getResource(input_id);
            // The resource's data type fields are read only to refuse opening an empty picker.
            List<Field> allFields = ((AbstractDataModel) resource).getDataType().getFields();
            if (allFields.isEmpty()) {
                form.getView().showTipNotification(ResManager.loadKDString("【查询条件参数】没有字段可选，请检查。", "DataQueryFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> param = prepareParam(row, input_id);
            param.put("single", Boolean.TRUE);
            // The action id "filter_value_fixed" routes the dialog result to setFilterFixedValue
            // rather than setFields.
            FormOpener.showForm(form, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]), param, "filter_value_fixed");
        }
    }

    /**
     * Same checks as the parameter branch, but on output_id. The dialog's action id is the entry
     * name from getEntryName, which lets the close callback route the result to setFields for the
     * right entry.
     */
    private static void showOutputForm(AbstractResourceEditorFormPlugin form, IDataModel model, int row, String fieldKey) {
        IFormView view = form.getView();
        long outputId = model.getDataEntity().getLong("output_id");
        if (outputId == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]), Integer.valueOf(5000));
            return;
        }
        Resource resource = ResourceUtil.getResource(outputId);
        List<Field> allFields = ((AbstractDataModel) resource).getDataType().getFields();
        if (allFields.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("【实体 / 数据表 / 视图】没有字段可选，请检查。", "DataQueryFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = prepareParam(row, outputId);
        FormOpener.showForm(form, "iscx_res_field_select", ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]), param, getEntryName(fieldKey));
    }

    /**
     * Maps a column key to the grid that holds it; both filter columns map to "filters", and an
     * unknown key yields an empty string.
     */
    static String getEntryName(String fieldKey) {
        if ("filter_column".equals(fieldKey) || "filter_value_fixed".equals(fieldKey)) {
            return "filters";
        }
        if ("field_name".equals(fieldKey)) {
            return "result_fields";
        }
        if ("sort_field".equals(fieldKey)) {
            return "order_by_fields";
        }
        return "";
    }

    /**
     * 准备字段选择参数
     *
     * @param row
     * @param outputId
     * @return
     */
    private static Map<String, Object> prepareParam(int row, long outputId) {
        // customData carries the row index; the return handlers read customData "$row" from the
        // first returned record to locate the target row.
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> customData = new HashMap<>();
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", outputId);
        return param;
    }

    /**
     * 设置字段
     *
     * @param model
     * @param view
     * @param returnData
     * @param entryName
     */
    static void setFields(IDataModel model, IFormView view, Object returnData, String entryName) {
        // Only a List result is handled, and an empty list changes nothing; the view is refreshed
        // only when rows may have changed.
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.size() > 0) {
                updateEntryByDataList(entries, dataList, model, view);
                view.updateView(entryName);
            }
        }
    }

    static void setFilterFixedValue(IDataModel model, IFormView view, Object returnData) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("filters");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            // Only the first returned record is used, since this picker is opened in single-select
            // mode.
            Map<String, Object> data = dataList.get(0);
            Object customData = data.get("customData");
            if (customData instanceof Map) {
                int index = D.i(((Map<String, Object>) customData).get("$row"));
                DynamicObject entry = entries.get(index);
                // The picked field is stored as a placeholder: a fullnumber of "a.b" becomes
                // "<%a.b%>".
                entry.set("filter_value_fixed", "<%" + data.get("fullnumber") + "%>");
                if (entry.getDataEntityType().getProperties().containsKey("param_label")) {
                    entry.set("param_label", data.get("fulllabel"));
                }
                view.updateView("filters");
            }
        }
    }

    /**
     * One record overwrites the clicked row unless the field is already present. Several records
     * first drop the clicked row if its key column is blank, then append each field not yet
     * present. Example: blank row 2 in result_fields and three picked fields, one already listed,
     * gives row 2 removed and two rows appended.
     */
    private static void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, IDataModel model, IFormView view) {
        String entryName = entries.getDynamicObjectType().getName();
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map<String, Object>) customData).get("$row"));
            // The existing field set is built before any removal, so it reflects the grid as the
            // user left it.
            Set<String> fieldSet = getExistedFieldSet(entries, entryName);
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName, model, view);
            } else {
                DynamicObject entry = model.getEntryRowEntity(entryName, index);
                // Only a blank row is removed; a filled clicked row is kept and the picked fields
                // are appended after it.
                if (StringUtil.isEmpty(entry.getString(getFieldNameByEntries(entryName)))) {
                    //新建的分录行为空时删除
                    entries.remove(index);
                }
                updateSelectors(entries, dataList, fieldSet, entryName);
            }
        }
    }

    /**
     * For filters the set is always empty, so the same column can be used in several conditions;
     * for the other entries it holds every non-null value of the key column.
     */
    static Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String entryName) {
        Set<String> fieldSet = new HashSet<>();
        if ("filters".equals(entryName)) {
            return fieldSet; //多个字段可能会多次使用
        }
        for (DynamicObject selector : selectors) {
            String field = D.s(selector.get(getFieldNameByEntries(entryName)));
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * Maps an entry to its key column; any other entry name throws an IscBizException naming the
     * bad value.
     */
    private static String getFieldNameByEntries(String entryName) {
        if ("filters".equals(entryName)) {
            return "filter_column";
        } else if ("result_fields".equals(entryName)) {
            return "field_name";
        } else if ("order_by_fields".equals(entryName)) {
            return "sort_field";
        }
        throw new IscBizException(String.format(ResManager.loadKDString("参数entryName不合法，没有标识名为[%s]的分录", "DataQueryFormPlugin_12", "isc-iscx-platform-formplugin", new Object[0]), entryName));
    }

    /**
     * fieldSet is not updated while rows are appended, so a fullnumber that occurs twice in
     * dataList is appended twice.
     */
    private static void updateSelectors(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet, String entryName) {
        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                DynamicObject entry = entries.addNew();
                mapToEntry(entryName, dataMap, field, entry);
            }
        }
    }

    /**
     * Always assigns a new id, even when updateOneRecord overwrites an existing row. Any entry
     * name other than filters and result_fields is filled as a sort row.
     */
    static void mapToEntry(String entryName, Map<String, Object> dataMap, Object field, DynamicObject entry) {
        entry.set("id", ID.genLongId());
        if ("filters".equals(entryName)) {
            entry.set("filter_column", field);
            // The filter label combines label and type, e.g. label "Name" with type "string" gives
            // "Name-string".
            entry.set("filter_label", dataMap.get("label") + "-" + dataMap.get("type"));
        } else if ("result_fields".equals(entryName)) {
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("label"));
        } else {
            entry.set("sort_field", field);
            entry.set("sort_field_label", dataMap.get("label"));
        }
    }

    /**
     * A field already in the entry leaves the clicked row unchanged and shows a tip naming the
     * field.
     */
    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName, IDataModel model, IFormView view) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            DynamicObject entry = model.getEntryRowEntity(entryName, index);
            mapToEntry(entryName, dataMap, field, entry);
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "DataQueryFormPlugin_13", "isc-iscx-platform-formplugin", new Object[0]), field));
        }
    }

    /**
     * 获取分录第一个选中行
     *
     * @param form
     * @param fieldKey
     * @return
     */
    static int getEntryRowIndex(AbstractResourceEditorFormPlugin form, String fieldKey) {
        // The picker target is the first selected row of the grid that owns the clicked column.
        String entryName = getEntryName(fieldKey);
        EntryGrid entryGrid = form.getControl(entryName);
        int[] entries = entryGrid.getSelectRows();
        return entries[0];
    }


}
