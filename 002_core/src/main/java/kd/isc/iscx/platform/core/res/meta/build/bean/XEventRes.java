/*
 * Builds or reuses a business event resource of type "EventModel.BizEvent" for one entity. build
 * looks for a resource with the same number and type under the catalog's parent and loads it if
 * found. Otherwise it stores the entity map under both "entity" and "data_model", adds the event,
 * and derives the selected fields from dataCopy's mapping entries. Each field is typed by looking
 * it up in the data model resource whose id the entity map carries.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 事件生成对象
 */
public class XEventRes {

    private String number;
    private String event;
    private DynamicObject catalog;
    private DynamicObject dataCopy;
    /**
     * Read for "id", which names a data model resource, and for "name", which fills the display
     * name.
     */
    private Map<String, Object> f7Map;

    public XEventRes(String number, String event, DynamicObject catalog, DynamicObject dataCopy, Map<String, Object> f7Map) {
        this.number = number;
        this.event = event;
        this.catalog = catalog;
        this.dataCopy = dataCopy;
        this.f7Map = f7Map;
    }

    public DynamicObject build() {
        DynamicObject catalogParent = this.catalog.getDynamicObject("parent");
        QFilter filter = new QFilter("number", "=", this.number)
                .and("type", "=", "EventModel.BizEvent")
                .and("catalog.parent.id", "=", catalogParent.getPkValue());
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});

        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }
        Map<String, Object> details = new HashMap<>();
        details.put("entity", this.f7Map);
        details.put("data_model", this.f7Map);
        details.put("event", this.event);
        details.put("batch_size", 0);
        List<Map<String, Object>> result_fields = getResultFields(this.f7Map, this.dataCopy);
        details.put("select_fields", result_fields);
        // The display name is a localized pattern filled with the entity's name, and the
        // description is passed as null rather than an empty string.
        return ResEditorUtil.createResourceDynamic(
                "EventModel.BizEvent",
                this.number,
                String.format(ResManager.loadKDString("%s_单据事件", "XEventRes_0", "isc-iscx-platform-core", new Object[0]), this.f7Map.get("name")),
                null,
                this.catalog,
                details);
    }

    /**
     * 获取事件返回字段details
     */
    private static List<Map<String, Object>> getResultFields(Map<String, Object> output, DynamicObject dataCopy) {
        List<Map<String, Object>> result_fields = new ArrayList<>();
        // Only mapping entries with a non-null mapping_src_column yield a field; the rest are
        // skipped, so the list can be empty.
        DynamicObjectCollection collection = dataCopy.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject object : collection) {
            String field_name = D.s(object.get("mapping_src_column"));
            if (field_name != null) {
                Map<String, Object> map = new HashMap<>();
                // The id here is stored as a long, while the other builders store generated ids as
                // strings.
                map.put("id", IDService.get().genLongId());
                map.put("field_name", field_name);
                map.put("field_label", D.s(object.get("src_desc")));

                // The same output id is read for every entry, so all fields are typed against one
                // data model. A resource that is not an AbstractDataModel makes the cast throw
                // ClassCastException.
                Resource abstractModel = ResourceUtil.getResource(D.l(output.get("id")));
                Field field = ((AbstractDataModel) abstractModel).getDataType().findField(field_name);
                // A source column with no matching field in the data type is kept with data_type
                // "unknown" rather than dropped.
                if (field == null) {
                    map.put("data_type", "unknown");
                } else {
                    map.put("data_type", D.s(field.getType()));
                }

                result_fields.add(map);
            }
        }
        return result_fields;
    }


}
