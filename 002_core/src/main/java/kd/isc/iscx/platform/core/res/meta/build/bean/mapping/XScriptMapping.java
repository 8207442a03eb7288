/*
 * Creates a DataMapping.ScriptMapping resource that links an input and an output model through a
 * default script, or returns the stored one with the same number, type and catalog.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XScriptMapping {
	private String number;
	private String name;

	private String script;
	private String scriptTitle;

	private DynamicObject catalog;

	private Map<String, Object> input;
	private Map<String, Object> output;

	public XScriptMapping(Map<String, Object> map, DynamicObject catalog, Map<String, Object> input,
			Map<String, Object> output) {
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.script = D.s(map.get("script"));
		this.scriptTitle = D.s(map.get("scriptTitle"));
		this.catalog = catalog;
		this.input = input;
		this.output = output;
	}

	public DynamicObject build() {
		String type = "DataMapping.ScriptMapping";
		QFilter filter = new QFilter("number", "=", this.number).and("type", "=", type).and("catalog.id", "=",
				this.catalog.getPkValue());
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[] { filter });
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}

		// Details are built only when no resource matches, and the input and output ids must
		// resolve to resources to supply their scope names.
		Map<String, Object> details = new HashMap<>();
		details.put("input", this.input);
		details.put("src_system", ResourceUtil.getResource(D.l(this.input.get("id"))).getScopeName());
		details.put("output", this.output);
		details.put("tar_system", ResourceUtil.getResource(D.l(this.output.get("id"))).getScopeName());
		// The extension script slots start as null, dependencies as an empty list, and the timeout
		// is fixed at 30.
		details.put("ext_script", null);
		details.put("ext_script_tag", null);
		details.put("timeout", 30);
		details.put("depends", new ArrayList<>());
		// scriptTitle is stored under default_script and script under default_script_tag.
		details.put("default_script", this.scriptTitle);
		details.put("default_script_tag", this.script);

		return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.catalog, details);
	}
}
