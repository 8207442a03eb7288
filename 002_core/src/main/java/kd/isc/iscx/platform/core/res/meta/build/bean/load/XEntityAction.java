/*
 * Builds an iscx_resource of type DataLoad.EntityAction from a settings map, input and output
 * maps, an action object and result fields, or reuses an existing one. The constructor reads
 * number, name, proxy_user and batch_size from the settings map. build returns the resource
 * already stored with that number and type under the catalog's parent. If there is none, it
 * creates one with the action as operation and its parameter as operation_options.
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

public class XEntityAction {
	private Map<String, Object> input;
	private Map<String, Object> output;
	private String number;
	private String name;
	private XActionObj obj;
	private String proxy_user;
	private int batch_size;
	private List<Map<String, Object>> result_fields;
	private DynamicObject catalog;

	public XEntityAction(Map<String, Object> map, Map<String, Object> input, Map<String, Object> output, XActionObj obj,
						 DynamicObject catalog, List<Map<String, Object>> result_fields) {
		number = D.s(map.get("number"));
		name = D.s(map.get("name"));
		proxy_user = D.s(map.get("proxy_user"));
		batch_size = D.i(map.get("batch_size"));
		this.input = input;
		this.output = output;
		this.obj = obj;
		this.catalog = catalog;
		this.result_fields = result_fields;
	}

	public DynamicObject build() {
		String type = "DataLoad.EntityAction";
		DynamicObject catalogParent = catalog.getDynamicObject("parent");
		QFilter filter = new QFilter("number", "=", number)
				.and("type", "=", type)
				.and("catalog.parent.id", "=", catalogParent.getPkValue());
		DynamicObject dbObj = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		// An existing match is returned as stored, so the fields, proxy user and batch size held
		// here are then ignored.
		if (dbObj != null) {
			return BusinessDataServiceHelper.loadSingle(dbObj.get("id"), "iscx_resource");
		}
		Map<String, Object> details = new HashMap<>();
		details.put("input", input);
		details.put("output", output);
		// A null proxy user is stored as an empty string.
		details.put("proxy_user", proxy_user == null ? "" : proxy_user);
		details.put("batch_size", batch_size);
		details.put("fields", result_fields);
		details.put("operation", obj.getAction());
		details.put("operation_options", obj.getParam());
		return ResEditorUtil.createResourceDynamic("DataLoad.EntityAction", number, name, "", catalog, details);
	}
}
