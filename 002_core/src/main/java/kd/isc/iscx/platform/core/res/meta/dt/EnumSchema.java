/*
 * Enum data type backed by the "enum_values" map of a field definition. It normalises incoming
 * values to a mapping key where it can, and passes values through unchanged for saving and JSON.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public final class EnumSchema implements DataType {
    
    private Map<String, String> mapping;
    
    public EnumSchema(Map<String, Object> field) {
        mapping = (Map<String, String>) field.get("enum_values");
        // With no map, narrow returns each non-null input as its string form.
        if (mapping == null) {
            mapping = Collections.emptyMap();
        }
    }
    
    public Map<String, String> getMapping() {
        return Collections.unmodifiableMap(mapping);
    }

    @Override
    public Object narrow(Object outerValue) {
        String s = D.s(outerValue);
        if (s == null) {
            return null;
        }
        
        // With mapping {"A": "Active"}, "A" returns at once, and "a" or "active" return "A"
        // through the case-insensitive scan. "X" comes back as "X" rather than being rejected. The
        // first matching entry in the map's iteration order wins.
        if (mapping.containsKey(s)) {
            return s;
        }
        
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            String key = e.getKey();
            if (e.getValue().equalsIgnoreCase(s) || key.equalsIgnoreCase(s)) {
                return key;
            }
        }
        
        return s;
    }
    
    @Override
    public Object forSave(Object innerValue) {
       return innerValue;
    }
    
    public Object forJson(Object innerValue) {
        return innerValue;
    }

    @Override
    public String toString() {
        return "enum";
    }

}
