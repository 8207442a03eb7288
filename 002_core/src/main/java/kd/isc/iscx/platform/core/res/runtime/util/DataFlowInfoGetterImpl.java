/*
 * Writes a feature text and a description text for the resource whose id is in the given row,
 * appending to the caller's builders. For a data flow, the feature gets the event id, then one
 * line per connector holding its type and number separated by a tab. The description gets the
 * event's resource-type number and name, then "type:" for each connector. Any other resource is
 * treated as a DataHandler: its input and output model ids go into the feature, separated by a
 * comma, and their string forms go into the description.
 */
package kd.isc.iscx.platform.core.res.runtime.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.ConnectorInfo;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public class DataFlowInfoGetterImpl implements IscWhiteListUtil.DataFlowInfoGetter {

    @SuppressWarnings("unchecked")
	@Override
	public void collect(DynamicObject obj, StringBuilder feature,
            StringBuilder description) {
        Resource res = ResourceUtil.getResource(obj.getLong("id"));
        if (res instanceof DataFlow) {
            DataFlow flow = (DataFlow) res;
            AbstractEventModel event = flow.getEventModel();
            feature.append(event.getId());
            description.append(event.getResourceType().getNumber());
            description.append(':');
            description.append(event.getName());
            for (ConnectorInfo c : flow.getConnectors()) {
                String type = c.getType();
                String number = c.getNumber();
                feature.append('\n').append(type).append('\t').append(number);
                // Only the connector type reaches the description; the number goes to the feature
                // alone. Example: a connector with type T and number N adds "\nT\tN" to the
                // feature and ";T:" to the description.
                description.append(';').append(type).append(':');
            }
        } else {
            // A resource that is neither a DataFlow nor a DataHandler fails here with a
            // ClassCastException.
            DataHandler h = (DataHandler) res;
            AbstractDataModel in = h.getInput();
            AbstractDataModel out = h.getOutput();
            feature.append(in.getId()).append(',').append(out.getId());
            description.append(in);
            description.append("; ").append(out);
            
        }
	}

}
