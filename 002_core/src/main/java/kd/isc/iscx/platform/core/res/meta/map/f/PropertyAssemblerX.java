/*
 * Writes one mapped value into a target row of nested maps and lists along a dotted field path;
 * segments ending in [] mark entry lists. set is the entry point. With index 0 or less, it
 * recurses from the root through assign, which dispatches on whether the current node is a list or
 * a map and whether the value is an array. A positive index instead works on rows of the
 * first-level list tagged "#" = index, creating them by copying when absent. Array values are
 * spread one per row; scalars go to every row.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public final class PropertyAssemblerX {
    private String property;
    /**
     * Path segments with any trailing [] removed; entriesFlag[i] marks the segments that had it,
     * and is null when the property has no [].
     */
    private String[] path;
    private boolean[] entriesFlag;
    private int index;// 目标单对应的列表索引号

    /**
     * A positive index means set writes only to rows tagged with that number. A single-segment
     * path has no list to split, so that case is rejected here.
     */
    public PropertyAssemblerX(String property, int index) {
        this.property = property;
        this.index = index;
        this.path = property.split("\\.");
        if (this.path.length == 1 && this.index > 0) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString(
                    "字段（%s）不支持单行拆分多行，请不要重复设置为目标单字段！", "PropertyAssemblerX_6",
                    "isc-iscx-platform-core", new Object[0]), property));
        }
        if (property.contains("[]")) {
            this.entriesFlag = new boolean[path.length];
            for (int i = 0; i < path.length; i++) {
                String key = path[i];
                // The flag is stored for every segment, and only flagged segments lose their last
                // two characters; entry[].qty gives path [entry, qty] and flags [true, false].
                if (entriesFlag[i] = key.endsWith("[]")) {
                    path[i] = key.substring(0, key.length() - 2);
                }
            }
        } else {
            this.entriesFlag = null;
        }
    }

    /**
     * 获取目标单字段名。
     */
    public String getProperty() {
        return property;
    }

    /**
     * 获取目标单字段名。
     */
    public String getField() {
        // Only a single-segment path is a main-table field; any deeper path raises
        // IscBizException.
        if (path.length == 1) {
            return path[0];
        }
        throw new IscBizException(String
                .format(ResManager.loadKDString("%s 不是主表字段！", "PropertyAssemblerX_7", "isc-iscx-platform-core", new Object[0]),
                        StringUtil.join(path)));
    }

    public String[] getPath() {
        // A copy is returned so callers cannot alter the path this assembler writes along.
        return path.clone();
    }

    public String getPath(int index) {
        return path[index];
    }

    public int getPathLength() {
        return path.length;
    }

    @SuppressWarnings("unchecked")
    public void set(Map<String, Object> target, Object value) {
        // Index 0 or below writes from path depth 0 of the row itself; a positive index goes to
        // splitTarget, which writes from depth 1.
        if (index <= 0) {
            assign(target, 0, value);
        } else {
            splitTarget(target, value);
        }
    }

    @SuppressWarnings("unchecked")
    private void splitTarget(Map<String, Object> target, Object value) {
        // A single map under the first segment is wrapped into a one-element list and stored back,
        // so slicing always works on a list held by the target.
        Object tmp = target.get(path[0]);
        if (tmp instanceof Map) {
            List<Object> list = new ArrayList<>();
            list.add(tmp);
            target.put(path[0], list);
            tmp = list;
        }
        // Only the rows tagged for this index receive the value, starting at depth 1 because the
        // first segment is consumed; an array is cycled over those rows, a scalar goes to each.
        List<?> targets = slice((List<Map<String, Object>>) tmp);
        if (value instanceof Object[]) {
            assignList2List(targets, 1, (Object[]) value);
        } else {
            assignValue2List(targets, 1, value);
        }
    }

    /**
     * 从目标列表中切取属于该层级的所有行，如没有则将所有行复制一份满足该层级数量。
     * 
     * @param list
     *            目标列表
     * @return 切片后的列表
     */
    private List<Map<String, Object>> slice(List<Map<String, Object>> list) {
        // Example with index 2 and untagged rows [r0, r1]: nothing matches, so copies c0 and c1
        // tagged "#" = 2 are appended, the list becomes [r0, r1, c0, c1], and [c0, c1] is
        // returned.
        List<Map<String, Object>> items = collectRequiredRows(list);
        if (items.size() > 0) {
            return items;
        }
        for (Map<String, Object> item : list) {
            if (!item.containsKey("#")) {
                Map<String, Object> e = new LinkedHashMap<>();
                // Only rows lacking "#" are copied, so putAll cannot overwrite the tag; the copy
                // is shallow, so nested maps and lists stay shared with the original row.
                e.put("#", index);
                e.putAll(item);

                items.add(e);
            }
        }
        list.addAll(items);
        return collectRequiredRows(list);
    }

    /**
     * 从目标列表中取出属于该层级的所有行。
     * 
     * @param list
     *            目标列表
     * @return 切取到的子列表
     */
    private List<Map<String, Object>> collectRequiredRows(List<Map<String, Object>> list) {
        // Here index is the field (the list number), not a path depth; the capacity is only a
        // sizing hint.
        List<Map<String, Object>> items = new ArrayList<>(Math.max(1, list.size() / 2));
        for (Map<String, Object> item : list) {
            if (D.i(item.get("#")) == index) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 分发赋值
     * 
     * @param target
     *            赋值目标对象：List/Map
     * @param index
     *            当前取值的路径深度
     * @param value
     *            目标值
     */
    @SuppressWarnings("unchecked")
    private void assign(Object target, int index, Object value) {
        // The index parameter in these helpers is the path depth and shadows the field of the same
        // name.
        if (target instanceof List) {
            if (value instanceof Object[]) {
                assignList2List((List<?>) target, index, (Object[]) value);
            } else {
                assignValue2List((List<?>) target, index, value);
            }
        } else {
            if (value instanceof Object[]) {
                // When the path has [] markers and this segment lacks one, an array is handled as
                // a single value, stored whole at the leaf or passed down; without any markers,
                // arrays are always spread into rows.
                if (entriesFlag != null && !entriesFlag[index]) {
                    assignValue2Map((Map<String, Object>) target, index, value);
                } else {
                    assignList2Map((Map<String, Object>) target, index, (Object[]) value);
                }
            } else {
                assignValue2Map((Map<String, Object>) target, index, value);
            }
        }
    }

    /**
     * 递归给target中的路径赋指定值
     *
     * @param target
     *            目标值
     * @param index
     *            当前取值的路径深度
     * @param value
     *            目标值
     */
    @SuppressWarnings("unchecked")
    private void assignValue2Map(Map<String, Object> target, int index, Object value) {
        // Path [a, b] with value 5 on an empty map creates a → {} at depth 0, then puts b = 5 at
        // depth 1.
        if (index == path.length - 1) {
            target.put(path[index], value);
        } else if (index < path.length) {
            String key = path[index];
            Object tmp = target.get(key);
            if (tmp == null) {
                target.put(key, new LinkedHashMap<String, Object>());
                tmp = target.get(key);
            }
            assign(tmp, index + 1, value);
        } else {
            // Reached when an array is spread once more than the path allows, e.g. an array for
            // the one-segment path qty with no markers: rows are built at depth 0 and each element
            // then arrives at depth 1.
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("源单字段值的层级比目标单字段（%s）的层级深，请检查字段映射关系。", "PropertyAssemblerX_8",
                            "isc-iscx-platform-core", new Object[0]),
                    StringUtil.join(path)));
        }
    }

    @SuppressWarnings("unchecked")
    private void assignList2Map(Map<String, Object> target, int index, Object[] values) {
        // The list is created with one empty map per value, built from shallow copies of an
        // existing single map, or reused; 3 values over {x:1} give three maps each starting with
        // x:1.
        Object t = target.get(path[index]);
        List<Map<String, Object>> targets;
        int length = values.length;
        if (t == null) {
            targets = new ArrayList<>(length);
            while (targets.size() < length) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                targets.add(item);
            }
            target.put(path[index], targets);
            targets = (List<Map<String, Object>>) target.get(path[index]);
        } else if (t instanceof Map) {
            targets = new ArrayList<>(length);
            Map<String, Object> tmp = (Map<String, Object>) t;
            while (targets.size() < length) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>(tmp.size());
                item.putAll(tmp);
                targets.add(item);
            }
            target.put(path[index], targets);
            targets = (List<Map<String, Object>>) target.get(path[index]);
        } else {
            targets = (List<Map<String, Object>>) t;
        }
        assignList2List(targets, index + 1, values);
    }

    /**
     * 给目标集合中每个元素的值都赋指定值
     *
     * @param targets
     *            目标集合
     * @param index
     *            当前取值的路径深度
     * @param value
     *            目标值
     */
    private void assignValue2List(List<?> targets, int index, Object value) {
        for (Object target : targets) {
            assign(target, index, value);
        }
    }

    /**
     * 给目标集合逐个赋值，目标集合长度须为值数组长度的整数倍，值数组循环使用
     *
     * @param targets
     *            目标集合
     * @param index
     *            当前取值的路径深度
     * @param values
     *            需要赋值的数组
     */
    private void assignList2List(List<?> targets, int index, Object[] values) {
        if (values.length == 0) {
            return;
        }
        // The row count must be a multiple of the value count: 4 rows with 2 values get v0, v1,
        // v0, v1, while 3 rows throw; an empty row list assigns nothing.
        if (targets.size() % values.length != 0) {
            throw new UnsupportedOperationException(
                    String.format(ResManager.loadKDString("列表长度不一致：%1$s(%2$s)", "PropertyAssemblerX_9",
                            "isc-iscx-platform-core", new Object[0]), StringUtil.join(path), index));
        }
        // 逐行赋值
        int i = 0;
        int j = 0;
        while (i < targets.size()) {
            if (j >= values.length) {
                j = 0;
            }
            assign(targets.get(i), index, values[j]);
            i++;
            j++;
        }
    }

    @Override
    public String toString() {
        // Segments print without their [] markers, so entry[].qty with index 2 prints
        // entry.qty[2].
        if (index == 0) {
            return StringUtil.join(path, ".");
        }
        return StringUtil.join(path, ".") + "[" + index + "]";
    }
}
