/*
 * Describes a data flow: upstream is the base tag scan plus every trigger whose data_flow_id is
 * this flow, and downstream is the resource each node of the flow definition points at under
 * details.resource.id.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class DataWeaverTopology extends AbstractIscxTopology {

	public DataWeaverTopology(long id, String type) {
		super(id, type);
	}

	@Override
	public Set<String> getUpStreamSet() {
		Set<String> upStreamSet = super.getUpStreamSet();
		this.addTrigger(upStreamSet);
		return upStreamSet;
	}

	private void addTrigger(Set<String> upStreamSet) {
		QFilter q = new QFilter("data_flow_id", "=", this.id);
		DynamicObject[] objects = BusinessDataServiceHelper.load("iscx_data_flow_trigger", "id", new QFilter[] {q});
		for (DynamicObject object : objects) {
			// Trigger entries are written directly as iscx_data_flow_trigger,<id> without loading
			// a type; that prefix matches the enum constant and the special case in
			// IscxTopologyEnum.buildName.
			upStreamSet.add("iscx_data_flow_trigger," + object.get("id"));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getDownStreamSet() {
		Set<String> downStream = new LinkedHashSet<String>(2);

		Map<String, Object> details = DataFlowEditorUtil.getDetailsByResourceId(this.id);
		List<Map<String, Object>> nodes = (List<Map<String, Object>>)ResourceUtil.getValue(details, new String[] {"define", "nodes"});
		// Nodes whose resource id resolves to zero or less add nothing, and nodes sharing a
		// resource yield one entry.
		for (Map<String, Object> node : nodes) {
			this.addResource(downStream, D.l(ResourceUtil.getValue(node, new String[] {"details", "resource", "id"})));
		}
		return downStream;
	}

}
