/*
 * Builds a ValueConvert.ConstLookupTable resource from a rule's attribute map, or returns the
 * stored one with the same number, type and catalog. Beside the shared input, output, system and
 * field details, it parses the rule's lookup text into a JSON list of src/tar pairs and stores it
 * under lookup_table.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class XConstLookupTable {

	private String number;
	private String name;
	private String srcColumn;
	private String tarColumn;
	private String tlb;
	private String tlb_tag;
	private String default_value;

	private DynamicObject solutionCatalog;
	private Map<String, Object> input;
	private Map<String, Object> output;

	public XConstLookupTable(Map<String, Object> map, DynamicObject solutionCatalog, Map<String, Object> input,
			Map<String, Object> output) {
		this.number = D.s(map.get("number"));
		this.name = D.s(map.get("name"));
		this.srcColumn = D.s(map.get("srcColumn"));
		this.tarColumn = D.s(map.get("tarColumn"));
		this.tlb = D.s(map.get("tlb"));
		this.tlb_tag = D.s(map.get("tlb_tag"));
		this.default_value = D.s(map.get("default_value"));
		this.solutionCatalog = solutionCatalog;
		this.input = input;
		this.output = output;
	}

	public DynamicObject build() {
		String type = "ValueConvert.ConstLookupTable";
		QFilter filter = new QFilter("number", "=", this.number).and("type", "=", type).and("catalog.id", "=",
				this.solutionCatalog.getPkValue());
		DynamicObject object = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
		if (object != null) {
			return BusinessDataServiceHelper.loadSingle(object.get("id"), "iscx_resource");
		}

		Map<String, Object> details = new HashMap<>();
		details.put("input", this.input);
		details.put("output", this.output);
		details.put("src_system", ResourceUtil.getResource(D.l(this.input.get("id"))).getScopeName());
		details.put("tar_system", ResourceUtil.getResource(D.l(this.output.get("id"))).getScopeName());
		details.put("src_field", this.srcColumn);
		details.put("tar_field", this.tarColumn);
		details.put("default_value", this.default_value);
		createLookupDetails(details);

		return ResEditorUtil.createResourceDynamic(type, this.number, this.name, "", this.solutionCatalog, details);
	}

	private void createLookupDetails(Map<String, Object> details) {
		List<Map<String, String>> lookup_table = new ArrayList<>();
		String s = null;
		// tlb_tag takes precedence over tlb; if both are null, the table is stored as an empty
		// JSON list.
		if (this.tlb_tag != null) {
			s = this.tlb_tag;
		} else if (this.tlb != null) {
			s = this.tlb;
		}

		if (s == null) {
			details.put("lookup_table", Json.toString(lookup_table));
			return;
		}

		try {

			// Each line holds one pair in "src:tar" form with an optional trailing semicolon. For
			// example, "A:B;" gives src "A" and tar "B", and "X:Y:Z" splits at the first colon
			// into "X" and "Y:Z".
			String[] lines = s.split("\\n");
			for (String t : lines) {
				t = D.s(t);
				if (t != null) {
					if (t.endsWith(";")) {
						t = t.substring(0, t.length() - 1);
					}
					int i = t.indexOf(':');
					// A line with no colon, or whose colon is its first character, is skipped
					// without error.
					if (i > 0) {
						Map<String, String> map = new HashMap<>();
						String key = D.s(t.substring(0, i));
						String value = D.s(t.substring(i + 1));
						map.put("src", key);
						map.put("tar", value);
						lookup_table.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while parsing stores an empty string instead of a JSON list, so
			// readers of lookup_table can meet either shape.
			details.put("lookup_table", "");
			return;
		}
		details.put("lookup_table", Json.toString(lookup_table));
	}

}
