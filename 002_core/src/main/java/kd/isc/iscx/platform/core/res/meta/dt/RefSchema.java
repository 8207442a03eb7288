/*
 * Reference data type whose target entity is a StructSchema built from the same field definition.
 * The constructor requires a "fields" entry and a primary key. narrow then accepts a full map,
 * which the entity narrows, or a scalar key, which the primary key narrows. Collections are mapped
 * element by element, and saving is not supported.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.data.BinaryString;

public class RefSchema implements DataType {
    private StructSchema entity;
    
    public RefSchema(Map<String, Object> field) {
        // This check runs before StructSchema is built, so a definition without "fields" fails
        // with a reference-specific message.
        if (field.get("fields") == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("引用类型缺少字段定义。","RefSchema_0","isc-iscx-platform-core")); 
        }
        
        this.entity = initEntity(field);
    }
    
    private StructSchema initEntity(Map<String, Object> field) {
        StructSchema entity = new StructSchema(field);
        // Construction fails without a primary key. For "REF(?)" with more than one primary-key
        // field, the message names the field by label and key; otherwise a generic message is
        // used.
        if (entity.getPrimaryKey() == null) {
            if("REF(?)".equals(field.get("data_type")) && entity.getPrimaryKeyFields().size() > 1) {
                String tips = ResManager.loadKDString("字段【%1$s(%2$s)】存在多个主键，不能作为引用类型，请检查。","RefSchema_5","isc-iscx-platform-core");
                tips = String.format(tips, field.get("label"), field.get("field"));
                throw new IllegalArgumentException(tips);
            }
            throw new IllegalArgumentException(ResManager.loadKDString("引用类型缺少主键字段定义。","RefSchema_1","isc-iscx-platform-core"));
        }
        
        return entity;
    }
    
    public StructSchema getEntity() {
        return this.entity;
    }
    
    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        } else if (outerValue instanceof Map) {
            return entity.narrow(outerValue);
        } else if ((outerValue instanceof CharSequence) 
                || (outerValue instanceof Number) 
                || (outerValue instanceof byte[])
                || (outerValue instanceof BinaryString)) {
            // Scalars, including byte arrays, are treated as a key value; the constructor
            // guarantees getPrimaryKey is non-null here.
            return entity.getPrimaryKey().narrow(outerValue);
        } else if (outerValue instanceof Collection) {
            Collection<?> values = (Collection<?>) outerValue;
            List<Object> refs = new ArrayList<>(values.size());
            // Each element goes back through narrow, so a nested collection becomes a nested list
            // and a null element stays null.
            for (Object o : values) {
                refs.add(narrow(o));
            }
            return refs;
        } else {
            // Any other value type, such as a Boolean, throws with the value's class name in the
            // message.
            throw new IscBizException(String.format(ResManager.loadKDString("不支持用“%s”类型的值给F7字段赋值，请检查赋值来源并按以下提示修改："
                    + "1. 如果是数据查询请选择F7字段的编码或ID，例如 org.number；"
                    + "2. 如果是单据事件请选择F7字段的编码或ID，例如 org.number；"
                    + "3. 如果是脚本赋值请对F7字段的ID赋值，例如 src.org ?.number = '01';"
                    + "4. 其他情况请酌情处理。","RefSchema_4","isc-iscx-platform-core"), outerValue.getClass().getName()));
        }
    }
    
    @Override
    public Object forSave(Object innerValue) {
        // Always throws, for any input including null.
        throw new UnsupportedOperationException();
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }

    @Override
    public String toString() {
        return "REF";
    }

}
