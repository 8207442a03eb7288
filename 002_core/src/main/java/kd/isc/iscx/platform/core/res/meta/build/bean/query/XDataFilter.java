/*
 * Creates a "DataWeaver.DataFilter" resource whose details carry the given model map, fixed
 * timeout and connection settings, and the script columns read from the filter map. build2 runs
 * build and returns only the new resource's id.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 *数据过滤器
 */
public class XDataFilter {

    private Map<String,Object> f7Map;

    private String number;

    private String name;
    private String scriptTitle;

    private String script;

    private DynamicObject catalog;

    public XDataFilter(Map<String,Object> f7Map, Map<String,Object> iscx_filter, DynamicObject catalog){
        this.f7Map = f7Map;
        this.number = D.s(iscx_filter.get("number"));
        this.name = D.s(iscx_filter.get("name"));
        this.scriptTitle = D.s(iscx_filter.get("scriptTitle"));
        this.script = D.s(iscx_filter.get("script"));
        this.catalog = catalog;
    }

    /**
     * No lookup is done for an existing resource, so each call creates a new one.
     */
    public DynamicObject build() {
        Map<String, Object> details = new HashMap<>(6);
        details.put("data_model",f7Map);
        details.put("timeout",30);
        details.put("connection_required",false);
        // The "script" key takes the scriptTitle column and "script_tag" takes the script column.
        details.put("script",this.scriptTitle);
        details.put("script_tag",this.script);

        return ResEditorUtil.createResourceDynamic("DataWeaver.DataFilter", number, name, "",
                catalog, details);
    }

    /**
     * 构建数据过滤器并返回其id
     */
    public long build2(){
        // Each call to build2 runs build again and so creates another resource.
        DynamicObject obj = build();
        return obj.getLong("id");
    }


}
