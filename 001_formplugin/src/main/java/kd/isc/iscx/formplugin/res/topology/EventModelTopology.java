/*
 * Finds what an event model depends on by parsing the resource's details_tag JSON itself, rather
 * than going through DataFlowEditorUtil. It collects the data provider under data_provider.id plus
 * the input and output data model ids, which sit directly under their own keys. Upstream is the
 * inherited tag scan.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class EventModelTopology extends AbstractIscxTopology {

	public EventModelTopology(long id, String type) {
		super(id, type);
	}

	@Override
	public Set<String> getDownStreamSet() {
		DynamicObject res = ResourceEditorUtil.getDynamicObjectRes(this.id);
		String tag = res.getString("details_tag");
		@SuppressWarnings("unchecked")
		Map<String, Object> details = (Map<String, Object>)Json.toObject(tag);
		// Capacity three matches the at most three entries added below; a non-positive id is
		// skipped by addResource.
		Set<String> downStream = new LinkedHashSet<String>(3);

		long data_provider = D.l(ResourceUtil.getValue(details, new String[] {"data_provider", "id"}));
		this.addResource(downStream, data_provider);
		long input_data_model = D.l(ResourceUtil.getValue(details, new String[] {"input_data_model"}));
		this.addResource(downStream, input_data_model);

		long output_data_model = D.l(ResourceUtil.getValue(details, new String[] {"output_data_model"}));
		this.addResource(downStream, output_data_model);
		return downStream;
	}

}
