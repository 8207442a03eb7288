/*
 * Static helpers for shaping resource data: they key a list of maps by one column, copy a value
 * into a map only when a check on it passes, group entry rows by parent id, and rewrite a
 * relative-time placeholder. None of them keep state.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public class CommonUtil {

    /**
     * Returns an empty map when pmtObject is not a List. For a list, each element is stored under
     * its col_number value, and a later element with the same value replaces an earlier one.
     */
    public static Map<String, Object> convertToMap(Object pmtObject, String col_number) {
        Map<String, Object> convertToMap = new HashMap<>();

        if (pmtObject instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) pmtObject;
            for (Map<String, Object> map : list) {
                convertToMap.put(D.s(map.get(col_number)), map);
            }
            return convertToMap;
        }

        return convertToMap;
    }

    public static void putIfValueIsTrue(Object o, Map<String, Object> childMap, String key) {
        if (D.x(o)) {
            childMap.put(key, D.x(o));
        }
    }

    public static void putIfValueIsNotNull(Object o, Map<String, Object> childMap, String key) {
        if (D.s(o) != null) {
            childMap.put(key, D.s(o));
        }
    }

    /**
     * Groups rows by their pid value. Each list keeps its rows in collection order, and every row
     * gets a fresh map holding its id, field and seq.
     */
    public static Map<Long, List<Map<String, Object>>> coverToMapWithSeq(DynamicObjectCollection entryEntity) {

        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (DynamicObject item : entryEntity) {
            Long pid = item.getLong("pid");
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getPkValue());
            map.put("field", item.getString("field"));
            map.put("seq", item.getString("seq"));
            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }

        return struct;
    }

    /**
     * Only a value that starts with #{now and ends in minute}, hour} or day} is rewritten; for
     * example, #{now-2hour} becomes <%NOW-2小时%>. Anything else, including null, is returned as is.
     */
    public static String setDateFormat(String tempValue) {

        if (tempValue != null && tempValue.startsWith("#{now") &&
                (tempValue.endsWith("minute}") || tempValue.endsWith("hour}") || tempValue.endsWith("day}"))) {
            String newStr = tempValue.replace("#{now","<%NOW");
            newStr = newStr.replace("day}","天%>");
            newStr = newStr.replace("hour}","小时%>");
            newStr = newStr.replace("minute}","分钟%>");
            return newStr;
        }

        return tempValue;
    }
}
