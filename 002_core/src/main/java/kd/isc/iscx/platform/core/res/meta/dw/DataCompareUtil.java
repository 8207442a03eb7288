/*
 * Matches in-memory rows against rows read from a target connector by candidate-key ("judge")
 * fields, then compares each matched pair field by field. Queries build one "=" filter per key
 * field from each memory row, OR-link the rows of a batch, and throw when more rows come back than
 * were asked for. Comparison walks the compared-fields map recursively: struct fields recurse,
 * struct lists are sorted by their own key fields and paired by position, and other values use
 * equality with optional numeric or time tolerances. The first difference becomes a NOT_EQUALS
 * quad carrying a dotted path, and a missing target row becomes NOT_EXISTS.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.op.compare.Equals;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dp.DataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.QueryUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;

public class DataCompareUtil {

    /**
     * Looks up the target row for one memory row using the top-level ("$") judge fields with
     * maxCount 1, so a second matching row throws the duplicate-rows exception; a null return is
     * reported by doCompare as NOT_EXISTS.
     */
    static Map<String, Object> queryOne(DataCompare comp, Connector target, Map<String, Object> memData) {
        List<String> judgeFields = comp.getJudgeFields().get("$");
        List<Map<String, Object>> filters = prepareFilter(memData, judgeFields);
        List<Map<String, Object>> list = queryList(comp, target, filters, judgeFields, 1);
        if (list.isEmpty()) return null;
        Map<String, Object> dbData = list.get(0);
        // The row is accepted only when its key string equals the memory row's key string; any
        // other row counts as not found.
        if (getKey(dbData, judgeFields).equals(getKey(memData, judgeFields))) return dbData;
        return null;
    }

    /**
     * Filters for all rows are combined into one query whose cap is the batch size, so more target
     * rows than memory rows throws.
     */
    static List<Map<String, Object>> queryList(DataCompare comp, Connector target, List<AbstractBatchApplication.Data> memBatch) {
        List<String> judgeFields = comp.getJudgeFields().get("$");
        List<Map<String, Object>> filters = prepareFilter(memBatch, judgeFields);
        return queryList(comp, target, filters, judgeFields, memBatch.size());
    }

    /**
     * Primary keys are written back before comparing, so the memory row carries the target's key
     * values and any primary key fields in the compared set match. Output holds the target id,
     * state, the first differing field path, and the target and memory values.
     */
    static Map<String, Object> doCompare(DataCompare comp, Map<String, Object> memData, Map<String, Object> dbData) {
        writeBackPrimaryKeys(comp, memData, dbData);
        Quad<String, String, Object, Object> result = compareData(comp, comp.getComparedFieldsMap(), memData, dbData, new LinkedList<Item>());
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("id", getPrimaryKey(comp, dbData));
        output.put("state", result.getA());
        output.put("field", result.getB());
        output.put("real_value", result.getC());
        output.put("mem_value", result.getD());
        // Whether this state stops the fiber is decided by DataCompare; the output is only tagged
        // here.
        if (comp.shouldStopFiber(result.getA())) {
            output.put("#_IGNORE_TAG", Boolean.TRUE);
        }
        return output;
    }

    /**
     * Indexes rows by key string; a later row with the same key overwrites the earlier one, so a
     * smaller map means duplicates. Example: keys [code] with two rows code=A gives map size 1
     * against list size 2 and throws.
     */
    public static Map<String, Map<String, Object>> groupBy(List<Map<String, Object>> list, List<String> judgeFields) {
        Map<String, Map<String, Object>> dbMap = new HashMap<>(list.size());
        for (Map<String, Object> dbData : list) {
            String key = getKey(dbData, judgeFields);
            dbMap.put(key, dbData);
        }
        // 检查是否存在重复组合
        if (dbMap.size() != list.size()) {
            throw generateDuplicatedRowsException(judgeFields);
        }
        return dbMap;
    }

    /**
     * The connection is closed by try-with-resources only after every row has been read into the
     * list.
     */
    private static List<Map<String, Object>> queryList(final DataCompare comp, Connector target, List<Map<String, Object>> filters, List<String> judgeFields, int maxCount) {
        DataQuery query = new DataQuery(comp.getId(), comp.getNumber(), comp.getName(), comp.getInput(), comp.getInput(), comp.getQueryFieldsMap(), filters);
        try (ConnectionWrapper tar = target.getConnection()) {
            return queryList(tar, query, maxCount, judgeFields);
        }
    }

    /**
     * A positive maxCount caps the row count; a zero or negative one reads without limit. Example:
     * maxCount 1 and a second row gives size 2 > 1 and throws. The reader is closed in finally
     * even when that exception is raised.
     */
    public static List<Map<String, Object>> queryList(ConnectionWrapper tar, DataQuery query, int maxCount, List<String> judgeFields) {
        List<Map<String, Object>> list = new ArrayList<>(maxCount);
        ObjectReader<? extends Map<String, Object>> reader = query.invoke(tar, new HashMap<String, Object>(), 1);
        try {
            for (Map<String, Object> data = reader.read(); data != null; data = reader.read()) {
                list.add(data);
                if (maxCount > 0 && list.size() > maxCount) {
                    throw generateDuplicatedRowsException(judgeFields);
                }
            }
        } finally {
            reader.close();
        }
        return list;
    }

    /**
     * The judgeFields list is formatted into the message as its string form.
     */
    static IscBizException generateDuplicatedRowsException(List<String> judgeFields) {
        return new IscBizException(String.format(ResManager.loadKDString("根据候选键字段（%s）从目标系统查找到多行数据。", "PropertyEvaluatorX_44", "isc-iscx-platform-core", new Object[0]), judgeFields));
    }

    /**
     * Each row contributes one "=" item per key field; only the last item of each row gets
     * filter_link OR, so the items of one row stay together and the rows are OR-ed together.
     */
    private static List<Map<String, Object>> prepareFilter(List<AbstractBatchApplication.Data> memBatch, List<String> judgeFields) {
        List<Map<String, Object>> filters = new ArrayList<>(judgeFields.size());
        for (AbstractBatchApplication.Data row : memBatch) {
            List<Map<String, Object>> items = prepareFilter(row.getInput(), judgeFields);
            items.get(items.size() - 1).put("filter_link", "OR");
            filters.addAll(items);
        }
        return filters;
    }

    /**
     * A key that is absent from the row reads as null as well, so it fails the same way as an
     * explicit null.
     */
    private static List<Map<String, Object>> prepareFilter(Map<String, Object> data, List<String> judgeFields) {
        List<Map<String, Object>> filters = new ArrayList<>(judgeFields.size());
        for (String field : judgeFields) {
            // 如果候选键值为null，不能使用EQUALS
            Object value = data.get(field);
            if (value == null)
                throw new IscBizException(String.format(ResManager.loadKDString("源单字段（%s）没有赋值，请检查数据流中各取数和转换节点的配置。", "PropertyEvaluatorX_4", "isc-iscx-platform-core", new Object[0]), field));
            Map<String, Object> item = new HashMap<>(4);
            item.put("filter_column", field);
            item.put("filter_value_fixed", value);
            item.put("filter_compare", "=");
            filters.add(item);
        }
        return filters;
    }

    /**
     * Each filter is copied so the caller's maps keep their original values; only
     * filter_value_fixed is replaced with the value cast to the model field's type.
     */
    public static List<Map<String, Object>> prepareFilters(AbstractDataModel model, List<Map<String, Object>> filters, Map<String, Object> params) {
        List<Map<String, Object>> list = new ArrayList<>(filters.size());
        for (Map<String, Object> filter : filters) {
            Map<String, Object> item = new HashMap<>(filter);
            Object value = getFilterValue(model, filter, params);
            item.put("filter_value_fixed", value);
            list.add(item);
        }
        return list;
    }

    /**
     * With no target row the memory row is left untouched; otherwise each primary key field
     * overwrites the memory value, even with null.
     */
    private static void writeBackPrimaryKeys(DataCompare comp, Map<String, Object> memData, Map<String, Object> dbData) {
        if (dbData == null) return;
        for (Field f : comp.getInput().getDataType().getPrimaryKeyFields()) {
            String key = f.getName();
            memData.put(key, dbData.get(key));
        }
    }

    /**
     * Only an absent target row yields NOT_EXISTS; any compared difference yields NOT_EQUALS, and
     * no difference yields EQUALS.
     */
    private static Quad<String, String, Object, Object> compareData(DataCompare comp, Map<String, Object> fieldMap, Map<String, Object> memData, Map<String, Object> dbData, LinkedList<Item> parentFields) {
        if (dbData == null) return new Quad<>("NOT_EXISTS", null, null, null);
        // NOT_EQUALS
        Quad<String, String, Object, Object> result = compareMap(memData, dbData, comp, parentFields, fieldMap);
        return result == null ? new Quad<String, String, Object, Object>("EQUALS", null, null, null) : result;
    }

    /**
     * Only keys of fieldMap are compared, in its iteration order, and the first difference is
     * returned; extra keys in either row are ignored. For struct fields the fieldMap value is the
     * nested field map.
     */
    private static Quad<String, String, Object, Object> compareMap(Map<String, Object> memData, Map<String, Object> dbData, DataCompare comp, LinkedList<Item> parentFields, Map<String, Object> fieldMap) {
        for (Map.Entry<String, Object> e : fieldMap.entrySet()) {
            String key = e.getKey();
            Object memVal = getMemValue(memData, key, comp, parentFields);
            Object dbVal = dbData.get(key);
            // NOT_EQUALS
            Quad<String, String, Object, Object> result = compareMapEntry(memVal, dbVal, comp, parentFields, fieldMap, key);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * The memory value's type picks the branch (list, map, or simple), and each branch then checks
     * that the target value has a matching shape.
     */
    private static Quad<String, String, Object, Object> compareMapEntry(Object memVal, Object dbVal, DataCompare comp, LinkedList<Item> parentFields, Map<String, Object> fieldMap, String key) {
        if (Objects.equals(memVal, dbVal)) return null;
        if (memVal == null || dbVal == null) return generateNotEqualsResult(parentFields, key, dbVal, memVal);
        // 结构或简单字段
        if (memVal instanceof List) {
            List<Map<String, Object>> memList = (List<Map<String, Object>>) memVal;
            return compareMapEntryL(memList, dbVal, comp, parentFields, fieldMap, key);
        } else if (memVal instanceof Map) {
            Map<String, Object> memMap = (Map<String, Object>) memVal;
            return compareMapEntryM(memMap, dbVal, comp, parentFields, fieldMap, key);
        } else {
            // Reached only after Objects.equals failed, e.g. BigDecimal 1.0 against 1.00, which
            // compareTo treats as equal.
            if (isSimpleValueEquals(memVal, dbVal, comp, parentFields, key)) return null;
            return generateNotEqualsResult(parentFields, key, dbVal, memVal);
        }
    }

    /**
     * With a struct schema for this path, the nested maps are compared field by field under the
     * extended path. Without one, the whole maps are compared by Equals and reported as a single
     * difference.
     */
    private static Quad<String, String, Object, Object> compareMapEntryM(Map<String, Object> memMap, Object dbVal, DataCompare comp, LinkedList<Item> parentFields, Map<String, Object> fieldMap, String key) {
        if (!(dbVal instanceof Map)) return generateNotEqualsResult(parentFields, key, dbVal, memMap);
        Map<String, Object> dbMap = (Map<String, Object>) dbVal;
        StructSchema schema = comp.getStructSchema(parentFields, key);
        if (schema != null) {
            return compareMap(memMap, dbMap, comp, concat(parentFields, key), (Map<String, Object>) fieldMap.get(key));
        } else {
            if (Equals.equals(memMap, dbMap)) return null;
        }
        return generateNotEqualsResult(parentFields, key, dbVal, memMap);
    }

    /**
     * A size difference is reported on the whole list before any element is looked at, which also
     * guarantees compareList sees lists of equal length.
     */
    private static Quad<String, String, Object, Object> compareMapEntryL(List<Map<String, Object>> memList, Object dbVal, DataCompare comp, LinkedList<Item> parentFields, Map<String, Object> fieldMap, String key) {
        if (!(dbVal instanceof List)) return generateNotEqualsResult(parentFields, key, dbVal, memList);
        List<Map<String, Object>> dbList = (List<Map<String, Object>>) dbVal;
        if (memList.size() != dbList.size()) return generateNotEqualsResult(parentFields, key, dbList, memList);
        // 是结构，使用候选键对应的签名值进行比对，不关注数组顺序
        StructSchema schema = comp.getStructSchema(parentFields, key);
        if (schema != null) {
            return compareList(memList, dbList, comp, concat(parentFields, key), (Map<String, Object>) fieldMap.get(key));
        } else {
            // 不是结构，关注数组顺序
            if (Equals.equals(memList, dbList)) return null;
        }
        return generateNotEqualsResult(parentFields, key, dbVal, memList);
    }

    /**
     * Separates "present but null", which is compared, from "absent", which throws because every
     * compared field must be assigned upstream.
     */
    private static Object getMemValue(Map<String, Object> memData, String key, DataCompare comp, LinkedList<Item> parentFields) {
        Object memVal = memData.get(key);
        if (memVal == null && !memData.containsKey(key))
            throw generateValueUnsignedException(comp, parentFields, key);
        return memVal;
    }

    /**
     * Both lists are sorted with the same comparator on the child key fields and then paired by
     * position, so element order in the data does not matter. Sizes were checked equal by the
     * caller, so dbIt never runs out first.
     */
    private static Quad<String, String, Object, Object> compareList(List<Map<String, Object>> memList, List<Map<String, Object>> dbList, DataCompare comp, LinkedList<Item> parentFields, Map<String, Object> fieldMap) {
        Comparator<Map<String, Object>> c = createEntryComparator(comp, parentFields);
        // 将List进行复制和排序，避免修改原始数据
        memList = new ArrayList<>(memList);
        dbList = new ArrayList<>(dbList);
        Collections.sort(memList, c);
        Collections.sort(dbList, c);

        Iterator<Map<String, Object>> memIt = memList.iterator();
        Iterator<Map<String, Object>> dbIt = dbList.iterator();
        // The last path item belongs to this list. Its index is incremented before each pair, so a
        // difference in the first sorted pair reads e.g. "lines[1].qty", counted in sorted order
        // rather than original order.
        Item current = parentFields.getLast();
        while (memIt.hasNext()) {
            Map<String, Object> memVal = memIt.next();
            Map<String, Object> dbVal = dbIt.next();
            current.index++;
            // NOT_EQUALS
            Quad<String, String, Object, Object> result = compareMap(memVal, dbVal, comp, parentFields, fieldMap);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Key fields are looked up by the path's field names without indexes, e.g. path [lines,
     * details] gives "lines.details". Values are compared as Comparable in key-field order, and
     * the first nonzero result wins.
     */
    private static Comparator<Map<String, Object>> createEntryComparator(DataCompare comp, LinkedList<Item> parentFields) {
        List<String> judgeFields = comp.getJudgeFields().get(join(parentFields));
        Comparator<Map<String, Object>> c = new Comparator<Map<String, Object>>() {

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                for (String key : judgeFields) {
                    Object v1 = o1.get(key);
                    Object v2 = o2.get(key);
                    int i = ((Comparable) v1).compareTo(v2);
                    if (i != 0) return i;
                }
                return 0;
            }
        };
        return c;
    }

    /**
     * Indexes are left out so every element of a list resolves the same key-field entry.
     */
    private static String join(LinkedList<Item> parentFields) {
        if (parentFields.size() == 1) return parentFields.getFirst().getField();
        StringBuilder sb = new StringBuilder();
        for (Item i : parentFields) {
            if (sb.length() > 0) sb.append('.');
            sb.append(i.field);
        }
        return sb.toString();
    }

    /**
     * Builds a new list but shares the existing Item objects, so index counters set by enclosing
     * lists stay visible; the appended Item starts at index 0.
     */
    private static LinkedList<Item> concat(LinkedList<Item> parentFields, String field) {
        LinkedList<Item> fields = new LinkedList<>();
        fields.addAll(parentFields);
        fields.add(new Item(field));
        return fields;
    }

    /**
     * The message names the input data and the full dotted path, which includes element indexes of
     * enclosing lists.
     */
    private static IscBizException generateValueUnsignedException(DataCompare comp, LinkedList<Item> parentFields, String key) {
        String field = StringUtil.join(concat(parentFields, key), ".");
        String message = String.format(ResManager.loadKDString("目标数据（%1$s）的字段（%2$s）没有赋值，请检查数据流中各取数和转换节点的配置。", "DataCompareUtil_1", "isc-iscx-platform-core", new Object[0]), comp.getInput(), field);
        return new IscBizException(message);
    }

    /**
     * BigDecimal is compared by value with no tolerance. Double, Float and Date use diff_limit: a
     * Number limit allows an absolute difference, e.g. mem 10.0, target 10.04, limit 0.05 gives
     * 0.04 ≤ 0.05, equal. Date differences are in milliseconds. A Script limit decides from the
     * signed delta. All other cases are unequal, since Objects.equals already failed.
     */
    private static boolean isSimpleValueEquals(Object memVal, Object dbVal, DataCompare comp, List<Item> parentFields, String field) {
        if (memVal instanceof BigDecimal) return ((BigDecimal) memVal).compareTo(D.n(dbVal)) == 0;
        Object diff_limit = comp.getDiffLimit(parentFields, field);
        if (diff_limit instanceof Number) {
            if (memVal instanceof Double || memVal instanceof Float) {
                double diff = ((Number) memVal).doubleValue() - D.d(dbVal);
                return Math.abs(diff) <= ((Number) diff_limit).doubleValue();
            } else if (memVal instanceof java.util.Date) {
                long diff = ((java.util.Date) memVal).getTime() - D.t(dbVal).getTime();
                return Math.abs(diff) <= ((Number) diff_limit).longValue();
            }
        } else if (diff_limit instanceof Script) {
            if (memVal instanceof Double || memVal instanceof Float) {
                double diff = ((Number) memVal).doubleValue() - D.d(dbVal);
                return evalDiffLimit((Script) diff_limit, diff);
            } else if (memVal instanceof java.util.Date) {
                long diff = ((java.util.Date) memVal).getTime() - D.t(dbVal).getTime();
                return evalDiffLimit((Script) diff_limit, diff);
            }
        }
        return false;
    }

    /**
     * The script sees the signed memory-minus-target difference as "delta", and its result is
     * converted to boolean by D.x.
     */
    private static boolean evalDiffLimit(Script diff_limit, Object delta) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("delta", delta);
        return D.x(diff_limit.eval(ctx));
    }

    /**
     * The quad order is state, path, target value, memory value, matching real_value and mem_value
     * in doCompare.
     */
    private static Quad<String, String, Object, Object> generateNotEqualsResult(LinkedList<Item> parentFields, String key, Object dbVal, Object memVal) {
        String field = StringUtil.join(concat(parentFields, key), ".");
        return new Quad<>("NOT_EQUALS", field, dbVal, memVal);
    }

    /**
     * Null when there is no target row or the data type has no primary key field.
     */
    private static Object getPrimaryKey(DataCompare comp, Map<String, Object> dbData) {
        if (dbData == null) return null;
        Field pk = comp.getInput().getDataType().getPrimaryKey();
        if (pk == null) return null;
        return dbData.get(pk.getName());
    }

    /**
     * Key strings: one field gives String.valueOf, so null becomes "null"; several are joined with
     * '+', e.g. code=A, org=1 gives "A+1". Values with the same string form therefore give the
     * same key.
     */
    public static String getKey(Map<String, Object> data, List<String> judgeFields) {
        if (judgeFields.size() == 1) {
            String key = judgeFields.get(0);
            Object value = data.get(key);
            return String.valueOf(value);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String field : judgeFields) {
                if (sb.length() > 0) sb.append('+');
                sb.append(data.get(field));
            }
            return sb.toString();
        }
    }

    /**
     * Uses the same format as getKey on a row, so a row's filters and the row itself produce equal
     * keys.
     */
    public static String getKey(List<Map<String, Object>> filters) {
        if (filters.size() == 1) {
            Map<String, Object> filter = filters.get(0);
            return String.valueOf(filter.get("filter_value_fixed"));
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> filter : filters) {
                Object value = filter.get("filter_value_fixed");
                if (sb.length() > 0) sb.append('+');
                sb.append(value);
            }
            return sb.toString();
        }
    }

    /**
     * Resolves filter_column to a field of the model's data type, then casts the fixed value to
     * that field with the given params.
     */
    public static Object getFilterValue(AbstractDataModel model, Map<String, Object> filter, Map<String, Object> params) {
        Field f = QueryUtil.getField(model.getDataType(), D.s(filter.get("filter_column")), model.getNumber());
        return QueryUtil.cast(f, filter.get("filter_value_fixed"), params);
    }

    /**
     * Path element of a compared field; index stays 0 outside lists and is advanced by compareList
     * for list elements.
     */
    public static class Item {
        private String field;
        private int index;

        public Item(String field) {
            this.field = field;
            this.index = 0;
        }

        public String getField() {
            return field;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            // Index 0 prints the bare name, so only list elements show "[n]".
            if (index <= 0) return field;
            return field + '[' + index + ']';
        }

    }

}
