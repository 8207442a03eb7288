/*
 * Turns a field-definition map into a DataType. The "data_type" string picks a base type, and the
 * "is_multiple" flag wraps it in a list type. Scalar names map to shared constants, while ENUM,
 * REF and the struct-like names build schema objects from the whole field map.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public final class DataTypeParser {
    
    public static DataType get(Map<String, Object> field) {
        // A missing or null "data_type" throws IllegalArgumentException rather than falling back
        // to a default.
        String type = D.s(field.get("data_type"));
        if (type != null) {
            return parse(type, field);
        }
        
        throw new IllegalArgumentException(ResManager.loadKDString("未指定数据类型。解决方法：以“type”为Key指定数据类型。","DataTypeParser_0","isc-iscx-platform-core"));
    }
    
    private static DataType parse(String type, Map<String, Object> field) {
        DataType t = get(type, field);
        // Example: data_type "bigint" with is_multiple true yields
        // DataTypes.listType(DataTypes.LONG).
        if (D.x(field.get("is_multiple"))) {
            return DataTypes.listType(t);
        }
        
        return t;
    }
    
    private static DataType get(String type, Map<String, Object> field) {
        // Matching is case-sensitive: scalar names are lowercase and composite ones uppercase, so
        // "Int" or "enum" fall to the default branch and throw.
        switch (type) {
        case "string":
        case "varchar":
            return DataTypes.STRING2;
            
        case "int":
        case "integer":
            return DataTypes.INTEGER;
            
        case "datetime":
        case "timestamp":
            return DataTypes.DATETIME;
            
        case "boolean":
        case "bit":
            return DataTypes.BOOLEAN;
            
        case "decimal":
            return DataTypes.DECIMAL;
            
        case "date":
            return DataTypes.DATE;
            
        case "time":
            return DataTypes.TIME;
            
        case "long":
        case "bigint":
            return DataTypes.LONG;
            
        case "ml_string":
            return MultiLangStringTypeX.INS;
            
        case "double":
        case "float":
            return DataTypeUtil.DOUBLE_TYPE;
        
        // Composite types receive the full field map; EnumSchema reads "enum_values" from it and
        // RefSchema reads "fields".
        case "ENUM":
            return new EnumSchema(field);
        
        case "REF":
        case "REF(?)":
            return new RefSchema(field);
        
        // "ENTRIES" and "STRUCT" yield the same schema class; Field keeps the raw name so the two
        // can still be told apart.
        case "ENTRIES":
        case "STRUCT":
            return new StructSchema(field);
        
        case "varbinary":
        case "binary":
        case "blob":
            return DataTypes.BINARY;
        
        case "unknown":
            return DataTypes.UNKNOWN;
            
        default:
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("“%s”是非法的数据类型。","DataTypeParser_2","isc-iscx-platform-core"), type));
        }
    }

}
