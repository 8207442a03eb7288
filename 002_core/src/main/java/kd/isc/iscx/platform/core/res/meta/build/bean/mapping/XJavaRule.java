/*
 * Builds a ValueConvert.JavaRule resource in the solution catalog from a rule's attribute map, or
 * loads the one already stored under the same number, type and catalog.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XJavaRule {
	private String number;
	private String name;
	private String srcColumn;
	private String tarColumn;
	private String default_value;

	private DynamicObject solutionCatalog;
	private Map<String, Object> input;
	private Map<String, Object> output;
	/**
	 * Read from the class_name attribute and copied unchanged into the details under class_name.
	 */
	private String class_name;

	public XJavaRule(Map<String, Object> map, DynamicObject solutionCatalog, Map<String, Object> input,
			Map<String, Object> output) {
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.srcColumn = D.s(map.get("srcColumn"));
		this.tarColumn = D.s(map.get("tarColumn"));
		this.default_value = D.s(map.get("default_value"));
		this.solutionCatalog = solutionCatalog;
		this.input = input;
		this.output = output;
		this.class_name = D.s(map.get("class_name"));
	}

	public DynamicObject build() {
		String type = "ValueConvert.JavaRule";
		QFilter filter = new QFilter("number", "=", this.number).and("type", "=", type).and("catalog.id", "=",
				this.solutionCatalog.getPkValue());
		// The lookup returns only the id, so a match is reloaded in full by id; in that case no
		// details are built.
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}

		Map<String, Object> details = new HashMap<String, Object>();
		details.put("input", this.input);
		details.put("output", this.output);
		// Input and output must each carry an "id" that resolves to a resource, since that
		// resource's scope name fills src_system and tar_system.
		details.put("src_system", ResourceUtil.getResource(D.l(this.input.get("id"))).getScopeName());
		details.put("tar_system", (ResourceUtil.getResource(D.l(this.output.get("id")))).getScopeName());
		details.put("src_field", this.srcColumn);
		details.put("tar_field", this.tarColumn);
		details.put("default_value", this.default_value);
		details.put("class_name", this.class_name);
		return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.solutionCatalog, details);
	}
}
