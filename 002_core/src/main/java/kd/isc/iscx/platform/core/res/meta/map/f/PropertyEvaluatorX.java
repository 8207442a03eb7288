/*
 * Reads a source field by dotted path from a nested row. getValue walks one segment at a time
 * through get. Maps are indexed by the segment, while collections and arrays are resolved element
 * by element, so each list level turns the result into an Object[], nested when several levels are
 * lists. A key missing from a map raises IscBizException. A null reached partway short-circuits to
 * null. Any other value type raises UnsupportedOperationException.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PropertyEvaluatorX implements EvaluatorX {
    private String[] path;

    public PropertyEvaluatorX(String field) {
        this.path = field.split("\\.");
    }

    @Override
    public String toString() {
        return StringUtil.join(path, ".");
    }

    @Override
    public Object eval(Map<String, Object> src) {
        return getValue(src, path);
    }

    /**
     * 按字段路径从数据包中取数，遇到集合时逐元素取值
     * 
     * @param src
     *            数据包
     * @param path
     *            字段路径
     * @return 所取到的数据
     */
    public static Object getValue(Map<String, Object> src, String[] path) {
        Object value = src;
        for (int i = 0; i < path.length; i++) {
            value = get(value, path, i);
        }
        return value;
    }

    private static Object get(Object value, String[] path, int i) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            Object v = map.get(path[i]);
            // A key present with a null value is accepted and yields null; only an absent key is
            // an error, whose message names the path prefix up to the failing segment.
            if (v == null && !map.containsKey(path[i])) {
                String field = StringUtil.join(Arrays.copyOfRange(path, 0, i + 1));
                throw new IscBizException(String.format(ResManager.loadKDString(
                        "源单字段（%s）没有赋值，请检查数据流中各取数和转换节点的配置。", "PropertyEvaluatorX_4",
                        "isc-iscx-platform-core", new Object[0]),
                        field));
            }
            return v;
        }
        // Elements are resolved with the same segment i, in iteration order;
        // {entry:[{qty:1},{qty:2}]} with path entry.qty gives [1, 2].
        if (value instanceof Collection) {
            Collection list = (Collection) value;
            Object[] values = new Object[list.size()];
            int index = -1;
            for (Object e : list) {
                index++;
                values[index] = get(e, path, i);
            }
            return values;
        }
        if (value instanceof Object[]) {
            Object[] list = (Object[]) value;
            Object[] values = new Object[list.length];
            int index = -1;
            for (Object e : list) {
                index++;
                values[index] = get(e, path, i);
            }
            return values;
        }
        // i + 1 reports the 1-based position of the segment that met the unsupported value.
        String text = String.format(ResManager.loadKDString(
                "源系统提供的值不支持表达式（%1$s{%2$s}）取值，源单值是：%3$s", "PropertyEvaluatorX_5",
                "isc-iscx-platform-core", new Object[0]),
                StringUtil.join(path, "."), i + 1, Json.toString(value));
        throw new UnsupportedOperationException(text);
    }

    @Override
    public boolean runOnSource() {
        // Property reads always run on the source row before assembling.
        return true;
    }
}
