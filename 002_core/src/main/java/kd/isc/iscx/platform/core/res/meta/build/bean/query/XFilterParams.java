package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * 查询参数移植，表类型用的STRUCT
 */
public class XFilterParams {

    /**
     * Builds a STRUCT data model holding the query parameters.
     */
    private String number;

    private String name;

    private DynamicObject catalog;

    private List<Map<String, Object>> list;

    public XFilterParams(String number, String name, DynamicObject catalog, List<Map<String, Object>> list){
        this.number = number;
        this.name = name;
        this.catalog = catalog;
        this.list = list;
    }

    public DynamicObject build() {
        // No parameters means the shared resource numbered EMPTY_QUERY_PARAMS is returned instead
        // of creating an empty struct.
        if(list.isEmpty()){
            //空参数
            return BusinessDataServiceHelper.loadSingle("iscx_resource",new QFilter[]{new QFilter("number",QCP.equals,"EMPTY_QUERY_PARAMS")});
        }
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("field", number);
        details.put("data_type", "STRUCT");
        details.put("id", IDService.get().genLongId());
        details.put("label", name);
        details.put("digest_format", ResManager.loadKDString("无", "XFilterParams_1", "isc-iscx-platform-core", new Object[0]));
        details.put("fields", list);
        return ResEditorUtil.createResourceDynamic("DataModel.Struct", number, name,
                "", catalog, details);
    }
}
