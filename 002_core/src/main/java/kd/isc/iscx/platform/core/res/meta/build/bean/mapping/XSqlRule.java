/*
 * Creates or reuses a resource of type "ValueConvert.SQLRule" in iscx_resource from one row map of
 * columns. The constructor copies the row's number, name, source and target columns, default
 * value, sql_tag and sql into fields. build() returns the stored resource when one with the same
 * number and type already exists in the catalog. Otherwise it puts together a details map and
 * passes it to ResEditorUtil.createResourceDynamic.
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

public class XSqlRule {
    private String number;
    private String name;
    private String srcColumn;
    private String tarColumn;
    private String sql_tag;
    private String sql;
    private String default_value;

    private DynamicObject solutionCatalog;

    private Map<String,Object> input;
    private Map<String,Object> output;

    /**
     * Columns are read by exact key and converted with D.s. The catalog and the input and output
     * maps are kept as given and are only used later, in build().
     */
    public XSqlRule(Map<String, Object> excelMap, DynamicObject solutionCatalog, Map<String,Object> input, Map<String, Object> output) {
        this.number = D.s(excelMap.get("number"));
        this.name = D.s(excelMap.get("name"));
        this.srcColumn =D.s(excelMap.get("srcColumn"));
        this.tarColumn = D.s(excelMap.get("tarColumn"));
        this.default_value = D.s(excelMap.get("default_value"));
        this.sql_tag = D.s(excelMap.get("sql_tag"));
        this.sql = D.s(excelMap.get("sql"));
        this.solutionCatalog = solutionCatalog;
        this.input = input;
        this.output = output;
    }


    public DynamicObject build() {
        String type = "ValueConvert.SQLRule";
        // Matching on number, type and catalog id makes repeated builds in one catalog reuse the
        // existing resource and not create a duplicate.
        QFilter filter = new QFilter("number", QCP.equals, number)
                .and("type",QCP.equals, type)
                .and("catalog.id", QCP.equals, solutionCatalog.getPkValue());
        DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] { filter });

        if (object != null) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
        }else {
            Map<String, Object> details = new HashMap<>();
            details.put("input",input);
            details.put("output",output);
            // The input and output maps each need an "id" that resolves to a resource; that
            // resource's scope name fills src_system or tar_system.
            details.put("src_system", ResourceUtil.getResource(D.l(input.get("id"))).getScopeName());
            details.put("tar_system", ResourceUtil.getResource(D.l(output.get("id"))).getScopeName());
            details.put("src_field", srcColumn);
            details.put("tar_field", tarColumn);
            details.put("default_value",default_value);
            // The sql_tag column fills both sql_text and sql_tag, and sql carries the sql column.
            details.put("sql_text", sql_tag);
            details.put("sql",sql);
            details.put("sql_tag",sql_tag);

            return ResEditorUtil.createResourceDynamic(type, number, name, "", solutionCatalog, details);
        }

    }

}
