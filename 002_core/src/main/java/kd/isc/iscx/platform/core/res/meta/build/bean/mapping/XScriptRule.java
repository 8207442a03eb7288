/*
 * Creates or reuses a resource of type "ValueConvert.ScriptRule" in the iscx_resource entity from
 * one row map of columns. The constructor copies the row's columns and the caller's catalog and
 * input/output maps into fields. build() first looks for an existing resource with the same number
 * and type in the same catalog and loads it. Only when none exists does it put together a details
 * map and pass it to ResEditorUtil.createResourceDynamic.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XScriptRule {
    private String number;
    private String name;
    private String srcColumn;
    private String tarColumn;
    private String script_tag;
    private String script;
    private String default_value;

    private DynamicObject solutionCatalog;

    private Map<String,Object> input;
    private Map<String,Object> output;

    /**
     * Each column is looked up by its exact key in the row map and converted with D.s; a key the
     * row lacks gives whatever D.s returns for null. The input and output maps are kept by
     * reference and are read again in build().
     */
    public XScriptRule(Map<String, Object> excelMap, DynamicObject solutionCatalog, Map<String,Object> input, Map<String,Object> output){
        this.number = D.s(excelMap.get("number"));
        this.name = D.s(excelMap.get("name"));
        this.srcColumn =D.s(excelMap.get("srcColumn"));
        this.tarColumn = D.s(excelMap.get("tarColumn"));
        this.default_value = D.s(excelMap.get("default_value"));
        this.script_tag = D.s(excelMap.get("script_tag"));
        this.script = D.s(excelMap.get("script"));
        this.solutionCatalog = solutionCatalog;
        this.input = input;
        this.output = output;
    }


    public DynamicObject build() {
        String type = "ValueConvert.ScriptRule";
        // Matching on number, type and catalog id means that a second build of the same row in the
        // same catalog returns the stored resource and does not create another.
        QFilter filter = new QFilter("number", QCP.equals, number)
                .and("type",QCP.equals, type)
                .and("catalog.id", QCP.equals, solutionCatalog.getPkValue());
        // Only the id column is queried here; loadSingle then loads the full resource object by
        // that id.
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] { filter });

        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }else {
            Map<String, Object> details = new HashMap<>();

            details.put("input",input);
            details.put("output",output);


            // Both maps must hold an "id" that resolves through ResourceUtil.getResource, because
            // the scope name of that resource becomes the source or target system.
            details.put("src_system", ResourceUtil.getResource(D.l(input.get("id"))).getScopeName());
            details.put("tar_system", ResourceUtil.getResource(D.l(output.get("id"))).getScopeName());
            details.put("src_field", srcColumn);
            details.put("tar_field", tarColumn);
            details.put("default_value",default_value);
            // The script_tag column is written twice, under both script_remark and script_tag.
            details.put("script_remark",script_tag);
            details.put("script",script);
            details.put("script_tag",script_tag);

            return ResEditorUtil.createResourceDynamic(type, number, name, "", solutionCatalog, details);
        }

    }
}
