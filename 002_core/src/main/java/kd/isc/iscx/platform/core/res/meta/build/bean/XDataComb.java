/*
 * Builds or reuses a data combination resource of type "DataModel.DataComb" that joins a main data
 * model with related models. build first looks for a resource with the same number and type under
 * the catalog's parent and, if one exists, returns it loaded. Otherwise it assembles details from
 * the main model, one relation per item of temp, and a digest format, then creates the resource
 * through ResEditorUtil.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * 数据整合对象
 */
public class XDataComb {

    private DynamicObject obj;
    /**
     * Each item is read for an "iscx_model" DynamicObject and for "relation_type" and
     * "relation_alias" values.
     */
    private List<Map<String, Object>> temp;
    private DynamicObject catalog;
    private String number;
    private String name;

    public XDataComb(String number, String name, DynamicObject obj, List<Map<String, Object>> temp, DynamicObject catalog) {
        this.obj = obj;
        this.temp = temp;
        this.catalog = catalog;
        this.number = number;
        this.name = name;
    }

    public DynamicObject build() {
        String type = "DataModel.DataComb";
        // The parent's primary key scopes the duplicate search, so any catalog under the same
        // parent counts as a match location.
        DynamicObject catalogParent = this.catalog.getDynamicObject("parent");
        QFilter filter = new QFilter("number", "=", this.number)
                .and("type", "=", type)
                .and("catalog.parent.id", "=", catalogParent.getPkValue());
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
        // When a match is found it is returned unchanged, and obj and temp play no part in the
        // result.
        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }
        Map<String, Object> details = new HashMap<>(3);
        List<Map<String, Object>> relations = new ArrayList<>(this.temp.size());

        details.put("data_model", ResEditorUtil.toMap(obj));

        int seq = 1;
        for (Map<String, Object> map : this.temp) {
            Map<String, Object> item = new HashMap<String, Object>(6);
            DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
            item.put("relation_model", ResEditorUtil.toMap(iscx_model));
            item.put("relation_model_id", iscx_model.getPkValue());
            // Only the relation type "entry_table" makes the relation an array; any other value,
            // including a missing one, gives false.
            item.put("is_array", "entry_table".equals(map.get("relation_type")) ? Boolean.TRUE : Boolean.FALSE);
            item.put("field_alias", map.get("relation_alias"));
            item.put("id", D.s(IDService.get().genLongId()));
            // seq starts at 1 and follows the order of temp, so the third item gets seq 3.
            item.put("seq", seq++);

            relations.add(item);
        }
        details.put("relations", relations);

        AbstractDataModel resource = (AbstractDataModel) ResourceUtil.getResource(this.obj.getLong("id"));
        // The default digest format wraps the main model's primary key field name; a key field
        // named id gives "#{id}".
        details.put("digest_format", "#{" + resource.getDataType().getPrimaryKey().getName() + "}");

        Map<String, Object> map = (Map<String, Object>) Json.toObject(this.obj.getString("details_tag"));
        // A non-null digest_format stored in obj's details_tag JSON replaces the default.
        if (D.s(map.get("digest_format")) != null) {
            details.put("digest_format", D.s(map.get("digest_format")));
        }

        return ResEditorUtil.createResourceDynamic(type, this.number, name, "", catalog, details);
    }

}
