/*
 * Builds an iscx_resource of type DataLoad.XTableAction that loads master data together with its
 * entry tables, or reuses an existing one. build first looks for a resource with the same number
 * and type under the catalog's parent. Only when none exists does it mark each result field with
 * its data type and entry foreign-key flag, collect the foreign keys per alias, and pass the
 * details to ResEditorUtil.createResourceDynamic.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.load;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.bean.XActionObj;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

public class XDataCombAction {
    private Map<String,Object> input;
    private Map<String,Object> output;
    private String number;
    private String name;
    private XActionObj actionObj;
    private List<Map<String,Object>> result_fields;
    private List<Map<String,Object>> tar_entry_table_list;//子分录实体
    private DynamicObject catalog;

    public XDataCombAction(String number, String name, Map<String, Object> f7input, Map<String, Object> f7output, Integer integer, XActionObj obj, List<Map<String, Object>> tar_entry_table_list,List<Map<String,Object>>result_fields,DynamicObject catalog){
        this.input = f7input;
        this.output = f7output;
        this.actionObj = obj;
        // Only the list is copied. The field maps inside are still shared with the caller, so the
        // puts in build also change the caller's maps.
        this.result_fields = new ArrayList<>(result_fields);
        this.tar_entry_table_list = tar_entry_table_list;
        this.catalog = catalog;
        this.number = number;
        this.name = name;
    }

    public DynamicObject build(){
        String type = "DataLoad.XTableAction";
        // The catalog must have a parent, because its primary key scopes the lookup. A resource
        // with this number in any catalog under that parent counts as existing.
        DynamicObject catalogParent = catalog.getDynamicObject("parent");
        QFilter filter = new QFilter("number", "=", number)
               .and("type", "=", type)
               .and("catalog.parent.id","=",catalogParent.getPkValue());
        DynamicObject dbObj = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
        if (dbObj != null){
            return  BusinessDataServiceHelper.loadSingle(dbObj.get("id"), "iscx_resource");
        }
        Map<String, Object> details = new HashMap<>();
        details.put("output", output);
        details.put("input", input);
        details.put("batch_size",1);
        details.put("data_action",actionObj.getAction());
        //key是子分录的关联别名，value是子分录中的外键字段名
        Map<String,Object> entryTableFkFields = new HashMap<>();
        //主从关系的子分录表格在目标字段映射中的展现形式(默认都是字段名和目标映射)：sale.jd.goods_num-> 目标映射为goods_num
        for(Map<String,Object> field : result_fields){
            // This flag is reset first, so a field that matches no entry table ends up as a plain
            // field with no data_type set.
            field.put("is_entry_fk_field",false);
            String field_name = D.s(field.get("field_name"));//e.g.:sale.jd.good_num
            for(Map<String,Object> map : tar_entry_table_list){
                String alias = D.s(map.get("relation_alias"))+".";
                String master_field = D.s(map.get("master_field"));
                DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
                // This is a plain prefix test, so alias sale. also matches sale.jd.good_num,
                // leaving jd.good_num. Each matching entry table is applied in turn, and a later
                // match overwrites data_type.
                if(field_name.startsWith(alias)){
                    String tempStr = field_name.substring(alias.length());
                    // field_name -> sale.jd.good_num
                    // source_field_name / dt_field_name -> good_num
                    Resource resource = ResourceUtil.getResource(D.l(iscx_model.get("id")));
                    // The model resource must be an AbstractDataModel or the cast fails. findField
                    // gets the name with the alias prefix removed.
                    Field fieldObj = ((AbstractDataModel) resource).getDataType().findField(tempStr);
                    if(fieldObj != null){
                        field.put("data_type", D.s(fieldObj.getType()));
                    }
                    // For example, relation_alias sale.jd, master_field good_num and field
                    // sale.jd.good_num give tempStr good_num. The field is then flagged, and the
                    // map gets sale.jd -> good_num.
                    if(master_field.equals(tempStr)){
                        field.put("is_entry_fk_field",true);
                        entryTableFkFields.put(D.s(map.get("relation_alias")), tempStr);
                    }
                }
            }
        }
        details.put("entryTableFkFields", entryTableFkFields);
        details.put("fields",result_fields);
        return ResEditorUtil.createResourceDynamic(type, number, name, "", catalog, details);
    }
}
