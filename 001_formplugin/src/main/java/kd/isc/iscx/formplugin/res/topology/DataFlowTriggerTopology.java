/*
 * Links a data flow trigger record to its neighbours: upstream is the event model it references
 * and downstream the data flow it starts. Each is read from iscx_data_flow_trigger by loading only
 * the one field needed. A stored id of zero adds nothing, since addResource skips non-positive
 * ids.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataFlowTriggerTopology extends AbstractIscxTopology {

	public DataFlowTriggerTopology(long id, String type) {
		super(id, type);
	}

	@Override
	public Set<String> getUpStreamSet() {
		Set<String> resources = new LinkedHashSet<String>();
		DynamicObject object = BusinessDataServiceHelper.loadSingle(this.id, "iscx_data_flow_trigger", "event_model_id");
		this.addResource(resources, object.getLong("event_model_id"));
		return resources;
	}

	@Override
	public Set<String> getDownStreamSet() {
		Set<String> downStream = new LinkedHashSet<String>();
		DynamicObject object = BusinessDataServiceHelper.loadSingle(this.id, "iscx_data_flow_trigger", "data_flow_id");
		this.addResource(downStream, object.getLong("data_flow_id"));
		return downStream;
	}

}
