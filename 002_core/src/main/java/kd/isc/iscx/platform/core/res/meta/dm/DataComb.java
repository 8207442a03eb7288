/*
 * Builds a combined data model from a main model plus the related models listed under "relations"
 * in details. Its schema is the main model's fields followed by one field per relation, named by
 * field_alias, and array relations become list-typed fields. The same relations are then sorted
 * into entry models (is_array true) and reference models (otherwise), each keyed by alias in
 * declaration order. The main model and every related model are looked up by id through
 * ResourceUtil, so they must be resolvable when this combination is parsed.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * 数据组合: 主表 + [子表] + [关联表]
 */
public class DataComb extends AbstractDataModel {

    private AbstractDataModel mainModel;
    private Map<String, AbstractDataModel> entryModels;
    private Map<String, AbstractDataModel> refModels;

    /**
     * Registered resource type whose parse creates a DataComb, passing itself as the resource
     * type. It reports the type as extensible.
     */
    public static class DataCombParser extends ResourceType {
        public DataCombParser(String number, String formId) {
            super(number, formId);
        }

        @Override
        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new DataComb(id, number, name, this, details);
        }

        @Override
        public boolean isExtensible() {
            return true;
        }
    }

    private DataComb(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        // The schema is built by a static method because it has to be passed to super before the
        // instance exists.
        super(id, number, name, resourceType, details, buildSchema(details));

        this.mainModel = getMainModel(details);

        initRelationModels(details);

    }

    /**
     * Splits relations by is_array into two alias-keyed maps, and LinkedHashMap keeps the relation
     * order. A repeated alias in the same group replaces the earlier model.
     */
    @SuppressWarnings("unchecked")
    private void initRelationModels(Map<String, Object> details) {
        Map<String, AbstractDataModel> entryModels = new LinkedHashMap<>(4);
        Map<String, AbstractDataModel> refModels = new LinkedHashMap<>(4);

        List<Map<String, Object>> relations = (List<Map<String, Object>>) details.get("relations");
        for (Map<String, Object> item : relations) {
            Long entry_model_id = D.l(ResourceUtil.getValue(item, "relation_model", "id"));
            AbstractDataModel r = (AbstractDataModel) ResourceUtil.getResource(entry_model_id.longValue());
            
            String name = D.s(item.get("field_alias"));
            
            boolean isArray = D.x(item.get("is_array"));
            if (isArray) {
                entryModels.put(name, r);
            } else {
                refModels.put(name, r);
            }
        }
        
        // An empty group becomes the shared empty map and a non-empty one an unmodifiable view, so
        // callers cannot change either map.
        if (entryModels.isEmpty()) {
            this.entryModels = Collections.emptyMap();
        } else {
            this.entryModels = Collections.unmodifiableMap(entryModels);
        }
        
        if (refModels.isEmpty()) {
            this.refModels = Collections.emptyMap();
        } else {
            this.refModels = Collections.unmodifiableMap(refModels);
        }
    }

    /**
     * Copies the main model's field list so that adding relation fields leaves the main schema
     * untouched. Example: main fields id and name plus an array relation aliased lines give id,
     * name, lines, where lines is typed as a list of the related model's struct.
     */
    private static StructSchema buildSchema(Map<String, Object> details) {
        AbstractDataModel main = getMainModel(details);
        
        List<Field> fields = new ArrayList<>(main.getDataType().getFields());

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> relations = (List<Map<String, Object>>) details.get("relations");
        for (Map<String, Object> item : relations) {
            Long entry_model_id = D.l(ResourceUtil.getValue(item, "relation_model", "id"));
            AbstractDataModel r = (AbstractDataModel) ResourceUtil.getResource(entry_model_id.longValue());
            
            String name = D.s(item.get("field_alias"));
            
            boolean isArray = D.x(item.get("is_array"));
            
            DataType type = isArray ? DataTypes.listType(r.getDataType()) : r.getDataType();
            
            // The related model's display name is passed as the second Field argument.
            fields.add(new Field(name, r.getName(), type));
        }
        
        return new StructSchema(fields);
    }

    /**
     * Reads details.data_model.id and resolves that resource as the main model.
     */
    private static AbstractDataModel getMainModel(Map<String, Object> details) {
        Long data_model_id = D.l(ResourceUtil.getValue(details, "data_model", "id"));
        return (AbstractDataModel) ResourceUtil.getResource(data_model_id.longValue());
    }

    public AbstractDataModel getMainModel() {
        return mainModel;
    }

    public Map<String, AbstractDataModel> getRefModels() {
        return refModels;
    }

    public Map<String, AbstractDataModel> getEntryModels() {
        return entryModels;
    }

}
