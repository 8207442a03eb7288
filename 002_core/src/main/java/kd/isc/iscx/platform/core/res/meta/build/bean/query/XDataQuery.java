/*
 * Assembles a "DataExtract.DataQuery" resource from a data-copy object and a trigger object.
 * build() gathers four parts. The filters come from both objects' filter_entries, merged so that
 * each group is bracketed and the groups are joined with AND. The result fields come from the data
 * copy's mapping entries, minus fields that belong to related tables. The sort rows come from
 * sort_entries. The ts_field is the first result field with no dot in its name. Each generated row
 * gets a fresh id from IDService and a 1-based $seq.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 将数据拼装成数据查询
 */
public class XDataQuery {

    private Map<String, Object> inputMap;

    private Map<String, Object> outputMap;

    private String number;

    private String name;

    private DynamicObject catalog;

    /**
     * The data copy supplies source_schema, relation_mapping, mapping_entries, filter_entries and
     * sort_entries; the trigger supplies only filter_entries.
     */
    private DynamicObject dataCopy;

    private DynamicObject trigger;

    public XDataQuery(Map<String, Object> inputMap, Map<String, Object> outputMap, String number, String name,
                      DynamicObject catalog, DynamicObject dataCopy, DynamicObject trigger) {
        this.inputMap = inputMap;
        this.outputMap = outputMap;
        this.number = number;
        this.name = name;
        this.catalog = catalog;
        this.dataCopy = dataCopy;
        this.trigger = trigger;
    }

    public DynamicObject build() {
        Map<String, Object> details = new HashMap<>();
        // "id" is the default and is replaced only when there is at least one result field. If
        // every result field has a dot in its name, getTsField returns null and ts_field ends up
        // null.
        details.put("ts_field", "id");
        details.put("input", inputMap);
        details.put("output", outputMap);
        details.put("filters", getDataQueryFilter(dataCopy, trigger));
        List<Map<String, Object>> result_fields = getResultFields(outputMap, dataCopy);
        details.put("result_fields", result_fields);
        details.put("order_by_fields", getDataQuerySort(dataCopy));
        if(!result_fields.isEmpty()){
            details.put("ts_field",getTsField(result_fields));
        }
        return ResEditorUtil.createResourceDynamic("DataExtract.DataQuery", number, name, "",
                catalog, details);
    }

    /**
     * Returns the first field name with no dot, in list order. For ["rel.code", "code", "name"] it
     * returns "code". Names are never null here, because getResultFields skips null names.
     */
    private static String getTsField(List<Map<String, Object>> result_fields) {
        for(Map<String, Object> map : result_fields){
            String str = D.s(map.get("field_name"));
            if(!str.contains(".")){
                return str;
            }
        }
        return null;
    }

    /**
     * Rows keep the order of sort_entries and are numbered $seq 1, 2, 3. Each call generates new
     * ids.
     */
    private static List<Map<String, Object>> getDataQuerySort(DynamicObject dataCopy) {
        List<Map<String, Object>> sort = new ArrayList<>();
        DynamicObjectCollection filter_dataCopy = dataCopy.getDynamicObjectCollection("sort_entries");
        int i = 1;
        for (DynamicObject s : filter_dataCopy) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("$seq", i++);
            temp.put("id", IDService.get().genLongId());
            temp.put("sort_field", s.get("sort_field"));
            temp.put("sort_field_label", s.get("sort_field_label"));
            temp.put("sort_mode", s.get("sort_mode"));
            sort.add(temp);
        }
        return sort;
    }

    private static List<Map<String, Object>> getResultFields(Map<String, Object> output, DynamicObject dataCopy) {
        // aliasList holds each relation alias followed by a dot, but only for relations whose
        // master_table has the same id as the source schema. The trailing dot keeps alias "cust"
        // from matching a plain field such as "customer", while "cust.name" still matches.
        DynamicObject srcObj = dataCopy.getDynamicObject("source_schema");
        List<String> aliasList = new ArrayList<>();
        for (DynamicObject object : dataCopy.getDynamicObjectCollection("relation_mapping")) {
            if (D.l(object.getDynamicObject("master_table").getPkValue()) == D.l(srcObj.getPkValue())) {
                aliasList.add(D.s(object.getString("relation_alias")+"."));
            }
        }
        List<Map<String, Object>> result_fields = new ArrayList<>();
        // Mapping entries are skipped when their source column is null, starts with one of those
        // aliases, or has already been taken. For two entries with "code", the first is kept and
        // the second is dropped.
        DynamicObjectCollection collection = dataCopy.getDynamicObjectCollection("mapping_entries");
        List<String> fieldList = new ArrayList<>(collection.size());
        for (DynamicObject object : collection) {
            String field_name = D.s(object.get("mapping_src_column"));
            if (field_name == null || isAliasField(aliasList,field_name) || fieldList.contains(field_name)) {
                continue;
            }
            fieldList.add(field_name);
            Map<String, Object> map = new HashMap<>();
            map.put("id", IDService.get().genLongId());
            map.put("field_name", field_name);
            map.put("field_label", D.s(object.get("src_desc")));
            // The data type comes from the output model's field of the same name. The resource
            // must be an AbstractDataModel, or the cast throws ClassCastException. A name with no
            // matching field gets "unknown".
            Resource resource = ResourceUtil.getResource(D.l(output.get("id")));
            Field field = ((AbstractDataModel)resource).getDataType().findField(field_name);
            if(field==null){
                map.put("data_type", "unknown");
            }else {
                map.put("data_type",D.s(field.getType()));
            }
            result_fields.add(map);
        }
        return result_fields;
    }

    /**
     * 实体的主字段与别名进行比较是否别名字段
     */
    private static boolean isAliasField(List<String> aliasList, String field_name) {
        boolean isalias = false;
        for(String s:aliasList) {
            if (field_name.startsWith(s)) {
                isalias = true;
                break;
            }
        }
        return isalias;
    }

    /**
     * 查询筛选
     */
    private List<Map<String, Object>> getDataQueryFilter(DynamicObject dataCopy, DynamicObject trigger) {
        DynamicObjectCollection filter_dataCopy = dataCopy.getDynamicObjectCollection("filter_entries");
        List<Map<String, Object>> filter_dataCopy_entries = getFilterItemsFromCollection(1, filter_dataCopy);

        DynamicObjectCollection filter_trigger = trigger.getDynamicObjectCollection("filter_entries");
        List<Map<String, Object>> filter_trigger_entries = getFilterItemsFromCollection(
                filter_dataCopy_entries.size() + 1, filter_trigger);

        return merge(filter_dataCopy_entries, filter_trigger_entries);
    }

    /**
     * If either list is empty, the other is returned unchanged. Otherwise each list is wrapped in
     * its own brackets, filter1's last row is linked with AND, and the trigger rows are appended.
     * Rows A, B and C give (A B) AND (C). A one-row list gets both brackets on the same row.
     * filter1 is changed in place and returned.
     */
    private List<Map<String, Object>> merge(List<Map<String, Object>> filter1, List<Map<String, Object>> filter2) {
        if (filter1.isEmpty()) {
            return filter2;
        } else if (filter2.isEmpty()) {
            return filter1;
        } else {
            addLeftBracket(filter1);
            addLeftBracket(filter2);
            addRightBracket(filter1);
            addRightBracket(filter2);
            setFilterLink(filter1);
            filter1.addAll(filter2);
            return filter1;
        }
    }

    /**
     * Overwrites any link that the last data-copy row already had, so that the two groups are
     * always joined with AND.
     */
    private void setFilterLink(List<Map<String, Object>> filter1) {
        Map<String, Object> item = filter1.get(filter1.size() - 1);
        item.put("filter_link", "AND");
    }

    /**
     * The new bracket is prepended, so an existing "(" becomes "((" and the row's own grouping
     * stays inside the outer group.
     */
    private void addLeftBracket(List<Map<String, Object>> filter) {
        Map<String, Object> item = filter.get(0);
        String s = D.s(item.get("filter_left_bracket"));
        if (s == null) {
            s = "(";
        } else {
            s = "(" + s;
        }
        item.put("filter_left_bracket", s);
    }

    /**
     * The new bracket is appended, so an existing ")" becomes "))" and closes after the row's own
     * grouping.
     */
    private void addRightBracket(List<Map<String, Object>> filter) {
        Map<String, Object> item = filter.get(filter.size() - 1);
        String s = D.s(item.get("filter_right_bracket"));
        if (s == null) {
            s = ")";
        } else {
            s = s + ")";
        }
        item.put("filter_right_bracket", s);
    }

    /**
     * seq is the first $seq to assign and is increased once per row.
     */
    private List<Map<String, Object>> getFilterItemsFromCollection(int seq, DynamicObjectCollection filter_dataCopy) {
        List<Map<String, Object>> filter_entries = new ArrayList<Map<String, Object>>(filter_dataCopy.size());
        for (DynamicObject s : filter_dataCopy) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("$seq", seq++);
            temp.put("id", IDService.get().genLongId());
            temp.put("filter_link", s.getString("filter_link"));
            temp.put("filter_left_bracket", s.getString("filter_left_bracket"));
            temp.put("filter_right_bracket", s.getString("filter_right_bracket"));
            temp.put("filter_label", s.get("filter_label"));
            temp.put("filter_compare", s.get("filter_compare"));
            temp.put("filter_column", s.get("filter_column"));
            // When filter_value_var is set, the value becomes the placeholder "<%" + name + "%>",
            // and the date-formatted fixed value is computed but not used. Otherwise the fixed
            // value passed through CommonUtil.setDateFormat is stored.
            String varName = D.s(s.get("filter_value_var"));
            String tempValue = D.s(s.get("filter_value_fixed"));
            tempValue = CommonUtil.setDateFormat(tempValue);
            temp.put("filter_value_fixed", varName == null ? tempValue : "<%" + varName + "%>");
            filter_entries.add(temp);
        }
        return filter_entries;
    }
}
