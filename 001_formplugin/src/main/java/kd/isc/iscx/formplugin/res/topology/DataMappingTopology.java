/*
 * Extends the base downstream lookup for mapping resources: after the output and input models it
 * adds the value-convert rule of each mapping entry, in entry order, while upstream stays the
 * inherited tag scan.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class DataMappingTopology extends AbstractIscxTopology {

	public DataMappingTopology(long id, String type) {
		super(id, type);
	}

	@Override
	public Set<String> getDownStreamSet() {
		Map<String, Object> details = DataFlowEditorUtil.getDetailsByResourceId(this.id);
		Set<String> downStream = new LinkedHashSet<String>(2);
		long output = D.l(ResourceUtil.getValue(details, new String[] {"output", "id"}));// 模型依赖
		this.addResource(downStream, output);
		long input = D.l(ResourceUtil.getValue(details, new String[] {"input", "id"}));// 模型依赖
		this.addResource(downStream, input);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> mapping_entries = (List<Map<String, Object>>)ResourceUtil.getValue(details, new String[] {"mapping_entries"});
		// Without mapping_entries only the two models are returned; entries whose vc_rule_id is
		// zero or less add nothing, and a rule used by several entries appears once.
		if (mapping_entries != null) {
			for (Map<String, Object> mapping_entry : mapping_entries) {
				long vc_rule_id = D.l(mapping_entry.get("vc_rule_id"));
				if (vc_rule_id > 0) {
					this.addResource(downStream, vc_rule_id);
				}
			}
		}

		return downStream;
	}

}
