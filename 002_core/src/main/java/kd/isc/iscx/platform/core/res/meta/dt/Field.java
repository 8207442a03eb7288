/*
 * Describes one field: its name, label, parsed DataType, the raw type name and four flags, all set
 * only in the constructors. The map constructor lets DataTypeParser derive the type. The other
 * constructor takes an existing DataType and reads the raw name back from its toString. narrow
 * delegates to the type, and toMap exports the description.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;

public final class Field {
    
    private String name;
    
    private String label;
    
    private DataType type;
    
    /**
     * Holds the raw type name as given, e.g. "ENTRIES"; under the map constructor it stays the
     * element name even when is_multiple makes type a list.
     */
    private String _type;
    
    private boolean is_primary_key;
    
    private boolean is_required;
    
    private boolean is_private;
    
    private boolean is_multiple;
    
    public Field(Map<String, Object> item) {
        this.name = D.s(item.get("field"));
        this.label = D.s(item.get("label"));
        // Throws when "data_type" is missing or unknown, so a Field always carries a resolved
        // type.
        this.type = DataTypeParser.get(item);
        this._type = D.s(item.get("data_type"));
        this.is_primary_key = D.x(item.get("is_primary_key"));
        this.is_required = D.x(item.get("is_required"));
        this.is_private = D.x(item.get("is_private"));
        this.is_multiple = D.x(item.get("is_multiple"));
    }
    
    public Field(String name, String label, DataType type) {
        this.name = name;
        this.label = label;
        this.type = type;
        // Multiplicity is inferred from the type itself; for a list type, _type names the element
        // type, matching what the map constructor stores.
        this.is_multiple = type instanceof ListType;
        if (this.is_multiple) {
            this._type = ((ListType)type).getElementType().toString();
        } else {
            this._type = type.toString();
        }
        this.is_required = false;
        this.is_primary_key = false;
        this.is_private = false;
    }
    
    public String getName() {
        return name;
    }
    
    public String getLabel() {
        return label;
    }
    
    public DataType getType() {
        return type;
    }
    
    public String getTypeDef() {
        return _type;
    }
    
    public Object narrow(Object outerValue) {
        return type.narrow(outerValue);
    }
    
    public boolean isPrimaryKey() {
        return is_primary_key;
    }
    
    public boolean isRequired() {
        return is_required;
    }
    
    public boolean isPrivate() {
        return is_private;
    }
    
    public boolean isMultiple() {
        return is_multiple;
    }
    
    /**
     * Compares the raw name, so it also holds for a multiple ENTRIES field.
     */
    public boolean isEntriesType() {
        return "ENTRIES".equals(_type);
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    /**
     * Keys differ from the map constructor's input: "name" replaces "field", "type" replaces
     * "data_type", and "type" holds the raw string rather than the DataType.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(7);
        map.put("name", name);
        map.put("label", label);
        map.put("type", _type);
        map.put("is_primary_key", is_primary_key);
        map.put("is_required", is_required);
        map.put("is_private", is_private);
        map.put("is_multiple", is_multiple);
        return map;
    }

}
