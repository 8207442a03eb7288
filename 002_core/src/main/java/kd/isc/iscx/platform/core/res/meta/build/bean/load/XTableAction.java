/*
 * Builds a DataLoad.TableAction resource that applies one data action to a table in batches, or
 * reuses an existing one. The constructor takes number, name and batch_size from the settings map.
 * build returns the resource already stored with that number and type under the catalog's parent.
 * Otherwise it creates one holding the input, output, result fields, the action's value and the
 * batch size.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.load;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.build.bean.XActionObj;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XTableAction {
	private Map<String,Object> input;
	private Map<String,Object> output;
	private String number;
	private String name;
	private XActionObj actionObj;
	private int batch_size;
	private List<Map<String,Object>> result_fields;
	private DynamicObject catalog;
	public XTableAction(Map<String, Object> input, Map<String, Object> output, Map<String, Object> map,
			XActionObj XActionObj,List<Map<String, Object>> result_fields,DynamicObject catalog) {
		this.input = input;
		this.output = output;
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.actionObj = XActionObj;
		this.batch_size = D.i(map.get("batch_size"));
		this.result_fields = result_fields;
		this.catalog = catalog;
	}
	
	public DynamicObject build() {
		String type = "DataLoad.TableAction";
		// The catalog must have a parent, since its primary key scopes the lookup, and a null
		// parent fails here.
		DynamicObject catalogParent = catalog.getDynamicObject("parent");
        QFilter filter = new QFilter("number", "=", number)
                .and("type", "=", type)
                .and("catalog.parent.id","=",catalogParent.getPkValue());
        DynamicObject dbObj =
                QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
        // An existing resource wins, so any new fields or action given to this object are not
        // applied to it.
        if (dbObj != null){
        	return  BusinessDataServiceHelper.loadSingle(dbObj.get("id"), "iscx_resource");
        }
        Map<String, Object> details = new HashMap<>();
        details.put("input", input);
    	details.put("output", output);
    	// Unlike the entry-table variant, fields are stored as given, without data types or
    	// foreign-key flags added.
    	details.put("fields",result_fields);
    	details.put("data_action",actionObj.getAction());
    	details.put("batch_size",batch_size);
    	return ResEditorUtil.createResourceDynamic(type,number,name,"", catalog, details);
	}

}
