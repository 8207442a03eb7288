/*
 * Builds or reuses an iscx_resource of type DataExtract.ScriptRead from a map of script fields.
 * The constructor captures the number, name, script title, script body, F7 map and target catalog.
 * build first searches under the catalog's parent for a resource with the same number and type and
 * reloads it if one is found. Otherwise build assembles a details map and hands it to
 * ResEditorUtil.createResourceDynamic. build2 makes the same call but returns only the resulting
 * id.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XScriptRead {

    private Map<String, Object> f7Map;
    private String number;
    private String name;
    private String scriptTitle;
    private String script;

    private DynamicObject catalog;

    public XScriptRead(Map<String,Object> f7Map, Map<String, Object> map, DynamicObject catalog) {
        this.f7Map = f7Map;
        this.number = D.s(map.get("number"));
        this.name = D.s(map.get("name"));
        this.scriptTitle = D.s(map.get("scriptTitle"));
        this.script = D.s(map.get("script"));
        this.catalog = catalog;
    }

    public DynamicObject build() {

        String type = "DataExtract.ScriptRead";

        //根据number、type及上级目录查看是否有同名的资源，如果有，直接返回
        DynamicObject catalog_parent = catalog.getDynamicObject("parent");
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter ftype = new QFilter("type", "=", type);
        QFilter fcatalog_parent = new QFilter("catalog.parent.id", "=", catalog_parent.getPkValue());
        // Only the id is queried here and the full resource is loaded below, so a match under the
        // same parent catalog returns the stored resource unchanged.
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{fnumber.and(ftype).and(fcatalog_parent)});
        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }

    	Map<String, Object> details = new HashMap<>(8);
        // The same F7 map is used as both input and output, so ResEditorUtil derives both data
        // model ids from its id entry.
        details.put("input", f7Map);
        details.put("output", f7Map);
        details.put("ext_script", null);
        details.put("ext_script_tag", null);
        details.put("timeout", 30);
        details.put("depends", new ArrayList<>());
        details.put("default_script", scriptTitle);
        details.put("default_script_tag", script);

        return ResEditorUtil.createResourceDynamic("DataExtract.ScriptRead", number,name, "", catalog, details);
    }

    public long build2() {
        DynamicObject obj = build();
        return obj.getLong("id");
    }
}
