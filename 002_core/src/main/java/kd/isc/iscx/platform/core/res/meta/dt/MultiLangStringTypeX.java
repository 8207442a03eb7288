/*
 * Data type for multi-language text limited to the locales zh_CN, zh_TW and en_US. narrow turns a
 * locale map into a MultiLangString, whose put rejects any other key, and turns a scalar into a
 * plain string. forSave accepts only null or a String. INS is the shared instance that
 * DataTypeParser returns for "ml_string".
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.data.BinaryString;

public class MultiLangStringTypeX implements DataType {
    
    public static final DataType INS = new MultiLangStringTypeX();
    
    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return outerValue;
        }
        
        if (outerValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) outerValue;
            // Keys are checked before copying so the error shows the whole input map; a null key
            // also counts as invalid.
            for (String key : map.keySet()) {
                if (isInvalidKey(key)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s","MultiLangStringTypeX_1","isc-iscx-platform-core"), map));
                }
            }
            return new MultiLangString(map);
        } else if ((outerValue instanceof CharSequence) || (outerValue instanceof Number) || (outerValue instanceof BinaryString)) {
            // Scalars become a plain String rather than a MultiLangString, so such values pass
            // forSave while map-derived ones do not.
            return outerValue.toString();
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s","MultiLangStringTypeX_1","isc-iscx-platform-core"), outerValue));
        }
    }
    
    private static boolean isInvalidKey(String key) {
        return !"zh_CN".equals(key) && !"zh_TW".equals(key) && !"en_US".equals(key);
    }

    @Override
    public Object forSave(Object innerValue) {
        if (innerValue == null) {
            return null;
        } else if (innerValue instanceof String) {
            return innerValue;
        } else {
            // A MultiLangString narrowed from a map reaches this branch and throws.
            throw new UnsupportedOperationException();
        }
    }
    
    public Object forJson(Object innerValue) {
        return innerValue;
    }
    
    @Override
    public String toString() {
        return "ml_string";
    }
    
    public static final class MultiLangString extends HashMap<String, String> {
        private static final long serialVersionUID = 3823734621612224240L;
        
        public MultiLangString() {
            super(4);
        }
        
        /**
         * Values are copied as String.valueOf and nulls are kept as null entries; each goes
         * through put, so the locale rule applies here too.
         */
        public MultiLangString(Map<String, Object> map) {
            super(4);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object value = e.getValue();
                if (value != null) {
                    put(e.getKey(), String.valueOf(value));
                } else {
                    put(e.getKey(), null);
                }
            }
        }

        @Override
        public String put(String key, String value) {
            if (isInvalidKey(key)) {
                throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s","MultiLangStringTypeX_1","isc-iscx-platform-core"), key));
            }
            return super.put(key, value);
        }
        
        @Override
        public String toString() {
            // Returns the first non-null of zh_CN, zh_TW and en_US, else an empty string; e.g.
            // {"en_US": "Name", "zh_TW": null} gives "Name".
            String s = get("zh_CN");
            if (s != null) {
                return s;
            }
            
            s = get("zh_TW");
            if (s != null) {
                return s;
                
            }
            
            s = get("en_US");
            if (s != null) {
                return s;
            }
            return "";
        }
    }

}
