/*
 * Builds or reuses a data combination revision resource of type "DataWeaver.DataCombInit" for one
 * data model. Like the combination builder, build first searches iscx_resource for the same number
 * and type under the catalog's parent, and loads that record if one is present. Only when none
 * exists does it create a new resource, whose details hold just the model map under "data_model".
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 数据整合修订对象
 */
public class XDataCombInit {

    private DynamicObject obj;
    private DynamicObject catalog;
    private String number;
    private String name;

    public XDataCombInit(String number, String name, DynamicObject obj, DynamicObject catalog) {
        this.obj = obj;
        this.catalog = catalog;
        this.number = number;
        this.name = name;
    }

    public DynamicObject build() {
        String type = "DataWeaver.DataCombInit";
        // The catalog is expected to have a parent, whose primary key limits the duplicate search
        // to catalogs under it.
        DynamicObject catalogParent = this.catalog.getDynamicObject("parent");
        QFilter filter = new QFilter("number", "=", this.number)
                .and("type", "=", type)
                .and("catalog.parent.id", "=", catalogParent.getPkValue());
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }
        Map<String, Object> details = new HashMap<>(1);
        details.put("data_model", ResEditorUtil.toMap(obj));
        return ResEditorUtil.createResourceDynamic(type, this.number, name, "", catalog, details);
    }


}
