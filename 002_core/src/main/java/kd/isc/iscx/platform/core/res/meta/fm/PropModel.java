/*
 * Builds a tree of property descriptors from a schema field. Each node copies the field's name,
 * label, required, multiple and primary-key flags. It recursively creates child nodes for
 * structure and reference types. Children get a dotted full name and a dotted label built from the
 * parent's label, and keep a pointer to their parent. The decorated label from getLabel is the
 * lookup key the mapping process uses, so changing its format changes which properties match by
 * label.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

@SuppressWarnings("ALL")
public class PropModel {

    /**
     * 属性id
     */
    private String name;

    /**
     * 属性名
     */
    private String label;

    /**
     * True when the field is a list; its element type then decides the data type and children.
     */
    private boolean isMultiple;

    /**
     * Set for both STRUCT and REF types, whereas isEntry is set only for STRUCT.
     */
    private boolean isStruct;

    private boolean isEntry;

    /**
     * 是否必填
     */
    private boolean isRequired;

    /**
     * 数据类型
     */
    private String dataType;

    /**
     * a.b.c
     */
    private String fullname;

    /**
     * 是否是主键
     */
    private boolean is_primary_key;

    /**
     * Null for a root node built by the one-argument constructor.
     */
    private PropModel parent;

    /**
     * An empty immutable list for scalar types; it stays null after the no-argument constructor.
     */
    private List<PropModel> childProps;

    public PropModel() {
    }

    public PropModel(Field field) {
        this("", field, null);
    }

    /**
     * The prefix already ends with a dot for nested fields, so a field c under a.b gets the full
     * name a.b.c.
     */
    public PropModel(String prefix, Field field, PropModel parent) {
        this.name = field.getName();
        this.fullname = prefix + name;
        // The label is assigned before handleInnerType runs because each child reads it through
        // getRealLabel, giving labels such as Order.Customer.Name.
        this.label = parent == null ? field.getLabel() : parent.getRealLabel() + '.' + field.getLabel();
        this.parent = parent;
        this.isRequired = field.isRequired();
        this.isMultiple = field.isMultiple();
        this.is_primary_key = field.isPrimaryKey();
        if (isMultiple) {
            // A multiple field is expected to carry a ListType, and the element type, not the list
            // itself, drives the child structure.
            ListType listType = (ListType) field.getType();
            DataType type = listType.getElementType();
            handleInnerType(prefix + name + ".", type);
        } else {
            DataType type = field.getType();
            handleInnerType(prefix + name + ".", type);
        }
    }

    /**
     * A StructSchema becomes STRUCT and an entry. A RefSchema becomes REF with children taken from
     * the referenced entity, but it is not an entry. Any other type uses its string form and has
     * no children.
     */
    private void handleInnerType(String prefix, DataType type) {
        if (type instanceof StructSchema) {
            StructSchema structSchema = (StructSchema) type;
            initChilds(prefix, structSchema);
            dataType = "STRUCT";
            isEntry = true;
        } else if (type instanceof RefSchema) {
            RefSchema refSchema = (RefSchema) type;
            StructSchema structSchema = refSchema.getEntity();

            initChilds(prefix, structSchema);
            dataType = "REF";
        } else {
            dataType = type.toString();
            childProps = Collections.emptyList();
        }
    }

    /**
     * Marks the node as a structure and creates one child per field in schema order, each
     * recursing through the constructor with this node as parent.
     */
    private void initChilds(String prefix, StructSchema structSchema) {
        this.isStruct = true;
        List<Field> fields = structSchema.getFields();
        childProps = new ArrayList<>(fields.size());
        for (Field subField : fields) {
            childProps.add(new PropModel(prefix, subField, this));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealLabel() {
        return label;
    }

    /**
     * Appends the data type and the localized primary-key and required markers. For example, label
     * Items on a required STRUCT gives Items-STRUCT- followed by the required marker.
     */
    public String getLabel() {
        StringBuilder sb = new StringBuilder(label);
        sb.append('-').append(getDataType());
        if (isPrimaryKey()) {
            sb.append('-').append(ResManager.loadKDString("主键", "PropModel_0", "isc-iscx-platform-core", new Object[0]));
        }
        if (isRequired) {
            sb.append('-').append(ResManager.loadKDString("必填", "PropModel_1", "isc-iscx-platform-core", new Object[0]));
        }
        return sb.toString();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    /**
     * Reads the same field as isPrimaryKey; both setters also write is_primary_key.
     */
    public boolean isIs_primary_key() {
        return is_primary_key;
    }

    public void setIs_primary_key(boolean is_primary_key) {
        this.is_primary_key = is_primary_key;
    }

    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean multiple) {
        isMultiple = multiple;
    }

    public boolean isStruct() {
        return isStruct;
    }

    public void setStruct(boolean struct) {
        isStruct = struct;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public PropModel getParent() {
        return parent;
    }

    public void setParent(PropModel parent) {
        this.parent = parent;
    }

    public List<PropModel> getChildProps() {
        return childProps;
    }

    public void setChildProps(List<PropModel> childProps) {
        this.childProps = childProps;
    }

    public boolean isEntry() {
        return isEntry;
    }

    public void setEntry(boolean entry) {
        isEntry = entry;
    }

    public boolean isPrimaryKey() {
        return is_primary_key;
    }

    public void set_is_primary_key(boolean is_primary_key) {
        this.is_primary_key = is_primary_key;
    }
}
