/*
 * Builds a DataLoad.ScriptLoad resource that runs a script once over its input, or reuses an
 * existing one. Number, name, script and scriptTitle come from the settings map, and build takes
 * the same path as the batch variant. It looks up the number and type under the catalog's parent,
 * returns a match unchanged, and otherwise creates the resource through ResEditorUtil.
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

public class XScriptLoad {
	private String number;
	private String name;
	private String script;
	private int timeout;
	private String scriptTitle;
	private DynamicObject catalog;
	private Map<String, Object> inputMap;
	private Map<String, Object> outputMap;
	public XScriptLoad(Map<String, Object> map, DynamicObject catalog, Map<String, Object> inputMap, Map<String, Object> outputMap) {
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.script = D.s(map.get("script"));
		this.scriptTitle = D.s(map.get("scriptTitle"));
		this.catalog = catalog;
		this.inputMap = inputMap;
		this.outputMap = outputMap;
		// The timeout is never read from the settings map; every instance uses 30.
		this.timeout = 30;
	}
	public DynamicObject build() {
		DynamicObject catalogParent = catalog.getDynamicObject("parent");
		QFilter filter = new QFilter("number", "=", number)
				.and("type", "=", "DataLoad.ScriptLoad")
				.and("catalog.parent.id","=",catalogParent.getPkValue());
		DynamicObject object =
				QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		// A match is returned as stored, and the input, output and script values held here are
		// then not applied.
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}
		//构造一个脚本
		Map<String, Object> details = new HashMap<>(7);
		details.put("input", inputMap);
		details.put("output", outputMap);
		details.put("timeout", this.timeout);
		details.put("depends", new ArrayList<>());
		// The script key gets scriptTitle, and script_tag gets the script value.
		details.put("script", scriptTitle);
		details.put("script_tag", script);
		details.put("check_state_before_retry", null);

		return ResEditorUtil.createResourceDynamic("DataLoad.ScriptLoad", number,name,"", catalog, details);
	}

}
