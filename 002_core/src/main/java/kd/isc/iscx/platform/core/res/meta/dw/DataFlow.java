/*
 * Holds a data flow resource parsed from its stored details map. The constructor resolves the
 * event model from the flow node whose id is "1". It copies the connectors list into an immutable
 * list of ConnectorInfo entries and keeps the whole details map serialized as JSON for
 * getDetailsJson. The nested parser creates these resources and marks the type as extensible.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

public class DataFlow extends Resource {
	private String details;
	private List<ConnectorInfo> connectors;
	private AbstractEventModel eventModel;

	protected DataFlow(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		initEventModel(details);
		initConnectors(details);
		// Serializing after both init steps is harmless, because those steps only read the map.
		this.details = Json.toString(details);
	}

	private void initEventModel(Map<String, Object> details) {
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(details, new String[] { "define", "nodes" });
		if (nodes != null) {
			for (Map<String, Object> node : nodes) {
				// Only the first node whose id reads as "1" is examined. The method returns after
				// that node whether or not it carries an event model id.
				if ("1".equals(D.s(node.get("id")))) {
					long eventModelId = D.l(ResourceUtil.getValue(node, new String[] { "details", "resource", "id" }));
					// A non-positive id leaves eventModel null, so callers of getEventModel must
					// handle null.
					if (eventModelId > 0L) {
						this.eventModel = ((AbstractEventModel) ResourceUtil.getResource(eventModelId));
					}
					return;
				}
			}
		}
	}

	private void initConnectors(Map<String, Object> details) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("connectors");
		// A missing connectors key yields an empty list, so getConnectors never returns null.
		if (list == null) {
			this.connectors = Collections.emptyList();
		} else {
			List<ConnectorInfo> connectors = new ArrayList<>(list.size());
			for (Map<String, Object> item : list) {
				String connector_number = D.s(item.get("connector_number"));
				String connector_type = D.s(item.get("connector_type"));
				String connector_name = D.s(item.get("connector_name"));
				// ConnectorInfo takes number, name, type in that order, which differs from the
				// order the keys are read above.
				connectors.add(new ConnectorInfo(connector_number, connector_name, connector_type));
			}
			this.connectors = Collections.unmodifiableList(connectors);
		}
	}

	public AbstractEventModel getEventModel() {
		return this.eventModel;
	}

	public String getDetailsJson() {
		return this.details;
	}

	public List<ConnectorInfo> getConnectors() {
		return this.connectors;
	}

	public static class DataFlowResourceParser extends ResourceType {
		public DataFlowResourceParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFlow(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}
}
