/*
 * Static helpers for data-flow field handling. initRequiresMap builds the map of fields to read.
 * initJudgeFields groups candidate-key fields by entry. getAllFields flattens a data model's
 * fields into rows of dotted name and label. filter copies from a record only the keys that a
 * field map names. Paths use '.' between a struct or entry name and its child. For filter, a key
 * whose value is a Map means "recurse into this part"; any other value means "copy the value as it
 * is".
 */
package kd.isc.iscx.platform.core.res.runtime.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class Util {

    /**
     * Example: desc "Order" with name "so" gives "Order(so)"; a null or empty desc gives just
     * "so".
     */
    public static String getResourceLabel(String desc, String name) {
        return StringUtil.isEmpty(desc) ? name : desc + "(" + name + ')';
    }

    /**
     * 初始化获取需要取值的字段
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> initRequiresMap(
            List<Map<String, Object>> selectFiels) {
        // A LinkedHashMap keeps the fields in selector order. Selectors without field_name are
        // skipped.
        Map<String, Object> requires = new LinkedHashMap<>(selectFiels.size());
        for (Map<String, Object> selector : selectFiels) {
            String field = D.s(selector.get("field_name"));
            if (field == null) {
                continue;
            }
            if (field.indexOf('.') < 0) {
                requires.put(field, 1);
            } else {
                String[] path = field.split("\\.");
                // A dotted path is split into its segments and merged into the same map by
                // SQLUtil.addEntryProperty. A plain name just maps to 1.
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        return requires;
    }

    /**
     * 初始化获取需要匹配条件。分录字段的匹配
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> initJudgeFields(
            List<Map<String, Object>> fields) {
        Map<String, List<String>> judgeFields = new HashMap<>();
        for (Map<String, Object> field : fields) {
            // Only rows whose is_candidate_key converts to true through D.x take part.
            if (D.x(field.get("is_candidate_key"))) {
                String fieldName = D.s(field.get("field_name"));
                if (fieldName == null) {
                    continue;
                }
                // The name is split at its last dot: "a.b.c" puts "c" under key "a.b", and a name
                // without a dot goes under "$".
                int index = fieldName.lastIndexOf('.');
                if (index < 0) {
                    innerGetJudgeFields(judgeFields, "$", fieldName);
                } else {
                    String entryKey = fieldName.substring(0, index);
                    innerGetJudgeFields(judgeFields, entryKey,
                            fieldName.substring(index + 1));
                }
            }
        }
        return judgeFields;
    }

    private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key,
            String field) {
        // The list is created on the first use of a key. Fields then keep their input order, and
        // duplicates are kept.
        List<String> fields = judgeFields.get(key);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(field);
            judgeFields.put(key, fields);
        } else {
            fields.add(field);
        }
    }

    /**
     * 根据资源Id获取平台实体下的子信息
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getAllFields(long entityId) {
        Resource resource = ResourceUtil.getResource(entityId);
        // The resource must be an AbstractDataModel. Prefixes start empty, so top-level names get
        // no leading dot.
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        List<Map<String, Object>> list = new ArrayList<>(fields.size());
        addChildFieldItem("", "", fields, list);
        return list;
    }

    /**
     * 递归初始化某个结构体的孩子信息
     */
    @SuppressWarnings("unchecked")
    private static void addChildFieldItem(String prefixNumber,
            String prefixLabel, List<Field> fields,
            List<Map<String, Object>> list) {
        for (Field field : fields) {
            // For a multiple field, the element type decides whether to recurse; the list itself
            // never becomes a row.
            if (field.isMultiple()) {
                ListType listType = (ListType) field.getType();
                DataType type = listType.getElementType();
                handleBaseType(prefixNumber, prefixLabel, list, field, type);
            } else {
                handleBaseType(prefixNumber, prefixLabel, list, field,
                        field.getType());
            }
        }
    }

    /**
     * 基础处理，主要是兼容结构体和引用的数据类型
     */
    @SuppressWarnings("unchecked")
    private static void handleBaseType(String prefixNumber, String prefixLabel,
            List<Map<String, Object>> list, Field field, DataType type) {
        String fullNumber = prefixNumber + field.getName();
        String fullLabel = prefixLabel + field.getLabel();
        if (type instanceof StructSchema) {
            StructSchema structSchema = (StructSchema) type;
            // Structs and references recurse with the name and label extended by '.'. For example,
            // field "addr" of a struct holding "city" yields the row name "addr.city". A reference
            // recurses into its target entity's fields, so only leaf fields produce rows.
            addChildFieldItem(fullNumber + '.', fullLabel + '.',
                    structSchema.getFields(), list);
        } else if (type instanceof RefSchema) {
            RefSchema refSchema = (RefSchema) type;
            StructSchema structSchema = refSchema.getEntity();
            addChildFieldItem(fullNumber + '.', fullLabel + '.',
                        structSchema.getFields(), list);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("field_name", fullNumber);
            map.put("field_label", fullLabel);
            // This stores the field's own type, so a multiple leaf records its list type rather
            // than the element type.
            map.put("data_type", field.getType());
            list.add(map);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> filter(Map<String, Object> tar,
            Map<String, Object> fieldMap) {
        return innerFilter(tar, fieldMap, "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> innerFilter(Map<String, Object> tar,
            Map<String, Object> fieldMap, String fieldPrefix) {
        Map<String, Object> data = new HashMap<String, Object>(
                fieldMap.size());
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            String field = entry.getKey();
            Object subFields = entry.getValue();
            // A key that is present with a null value is kept as null, even if it has sub-fields.
            // A key missing from tar throws, and the message names the full path, for example
            // prefix "lines." with field "qty".
            Object tarValue = tar.get(field);
            if (tarValue != null) {
                if (subFields instanceof Map) {
                    handleSubField(data, field, tarValue,
                            (Map<String, Object>) subFields, fieldPrefix);
                } else {
                    data.put(field, tarValue);
                }
            } else {
                if (tar.containsKey(field)) {
                    data.put(field, tarValue);
                } else {
                    throw new IscBizException(String.format(ResManager.loadKDString(
                        "字段（%1$s%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。",
                        "Util_10","isc-iscx-platform-core"), fieldPrefix, field));
                }
            }

        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static void handleSubField(Map<String, Object> data, String field,
            Object tarValue, Map<String, Object> subFieldMap,
            String fieldPrefix) {
        // The longer prefix is used only for error messages in nested levels. A List is filtered
        // element by element into a new list in the same order, and a Map is filtered directly.
        // Any other value, such as a string, throws, because the requested child fields cannot be
        // read from it.
        fieldPrefix += (field + '.');
        if (tarValue instanceof List) {
            List<Map<String, Object>> listValue = (List<Map<String, Object>>) tarValue;
            List<Map<String, Object>> filterListValue = new ArrayList<>(
                    listValue.size());
            for (Map<String, Object> subData : listValue) {
                filterListValue
                        .add(innerFilter(subData, subFieldMap, fieldPrefix));
            }
            data.put(field, filterListValue);
        } else if (tarValue instanceof Map) {
            data.put(field, innerFilter((Map<String, Object>) tarValue,
                    subFieldMap, fieldPrefix));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString(
                "字段【%1$s】赋值失败，无法从值【%2$s】中找到所需的子级字段%3$s的值","Util_11",
                "isc-iscx-platform-core"),
                field, tarValue, subFieldMap));
        }
    }

}
