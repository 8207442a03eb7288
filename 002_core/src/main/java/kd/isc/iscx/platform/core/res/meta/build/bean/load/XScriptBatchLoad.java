/*
 * Builds a DataLoad.ScriptBatchLoad resource that runs a script over batches of records, or reuses
 * an existing one. Number, name, script, scriptTitle and batch_size are read from the settings map
 * at construction. build returns the resource already stored with that number and type under the
 * catalog's parent. Otherwise it creates one with the given input and output, a timeout of 30, no
 * dependencies and the batch size.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.load;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XScriptBatchLoad {
	private String number;
	private String name;
	private String script;
	private int batch_size;
	private String scriptTitle;
	private DynamicObject catalog;
	private Map<String, Object> inputMap;
	private Map<String, Object> outputMap;
	public XScriptBatchLoad(Map<String, Object> map, DynamicObject catalog, Map<String, Object> inputMap, Map<String, Object> outputMap) {
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.script = D.s(map.get("script"));
		this.batch_size = D.i(map.get("batch_size"));
		this.scriptTitle = D.s(map.get("scriptTitle"));
		this.catalog = catalog;
		this.inputMap = inputMap;
		this.outputMap = outputMap;
	}
	public DynamicObject build() {
		String type = "DataLoad.ScriptBatchLoad";
		// The catalog must have a parent, since its primary key scopes the duplicate lookup.
		DynamicObject catalogParent = catalog.getDynamicObject("parent");
		QFilter filter = new QFilter("number", "=", number)
				.and("type", "=", type)
				.and("catalog.parent.id","=",catalogParent.getPkValue());
		DynamicObject object =
				QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}
		//构造一个脚本
		Map<String, Object> details = new HashMap<>(8);
		details.put("input", inputMap);
		details.put("output", outputMap);
		details.put("timeout", 30);
		details.put("depends", new ArrayList<>());
		// The script key gets the scriptTitle value, and script_tag gets the script value read
		// from the settings map.
		details.put("script", scriptTitle);
		details.put("script_tag", script);
		details.put("check_state_before_retry", null);
		// This batch size is the one setting that the single-run ScriptLoad resource does not
		// carry.
		details.put("batch_size", batch_size);
		return ResEditorUtil.createResourceDynamic(type, number, name, "", catalog, details);
	}

}
