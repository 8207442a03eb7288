package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorHandler;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;

/**
 * Enables and disables a data flow trigger for ConnectorUtil. Enabling publishes a new version of
 * the trigger's iscx_data_flow_define and activates it with DataFlowEngine.enable, which checks the
 * licence; the trigger is marked enabled only when that succeeds. Disabling deactivates the newest
 * version and marks the trigger disabled.
 */
public class DataFlowTriggerHandler implements ConnectorHandler {
	/** Run settings copied from the trigger to each published version. */
	private static final String[] SETTINGS = { "max_threads", "work_area_size", "checkpoint", "log_level", "max_retry_times",
			"retry_interval", "job_mutex", "failed_notice", "success_notice", "start_mq_topic", "end_mq_topic" };

	@Override
	public String entityType() {
		return "iscx_data_flow_trigger";
	}

	@Override
	public void enable(DynamicObject obj) {
		// Reloaded by key so publishing reads the stored trigger with its connectors and params
		// entries.
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "iscx_data_flow_trigger");
		DataFlowEngine.enable(publish(trigger));
		setEnable(trigger.getLong("id"), "1");
	}

	@Override
	public void disable(DynamicObject obj) {
		long triggerId = obj.getLong("id");
		// Zero means the trigger has no published version.
		long defineId = DataFlowTrigger.queryMaxDataFlowId(triggerId);
		// A trigger that was never enabled has no published version to deactivate.
		if (defineId != 0L) {
			DataFlowEngine.disable(BusinessDataServiceHelper.loadSingle(defineId, "iscx_data_flow_define"));
		}
		setEnable(triggerId, "0");
	}

	/**
	 * Saves the trigger's next version; the row is kept whatever its activation gives, as the timer
	 * and the starters find a trigger's definition by the newest version.
	 */
	private static DynamicObject publish(DynamicObject trigger) {
		long triggerId = trigger.getLong("id");
		long latest = DataFlowTrigger.queryMaxDataFlowId(triggerId);
		// With no version yet the first is 1; if the newest stored version is 3, this one is 4.
		int version = latest == 0L ? 1 : BusinessDataServiceHelper.loadSingle(latest, "iscx_data_flow_define", "version").getInt("version") + 1;
		long dataFlowId = trigger.getLong("data_flow_id");

		DynamicObject define = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_define");
		define.set("number", trigger.getString("number"));
		define.set("name", trigger.getString("name"));
		define.set("data_flow", dataFlowId);
		define.set("data_flow_trigger", triggerId);
		define.set("version", version);
		// Copied at publish time, so later edits to the trigger leave versions already published
		// as they were.
		for (String key : SETTINGS) {
			define.set(key, trigger.get(key));
		}
		define.set("define_json_tag", Json.toString(buildDefineJson(trigger, dataFlowId)));
		// Reloaded so the caller gets the stored row under the id the save gave.
		Object id = SaveServiceHelper.save(new DynamicObject[] { define })[0];
		return BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_define");
	}

	/**
	 * {event: model id, connectors: {alias: {id: connector id}}, params: {name: value or "<%script%>"},
	 * diagram: the data flow's details}.
	 */
	private static Map<String, Object> buildDefineJson(DynamicObject trigger, long dataFlowId) {
		Map<String, Object> connectors = new LinkedHashMap<>();
		for (DynamicObject row : trigger.getDynamicObjectCollection("connectors")) {
			long connectorId = row.getLong("connector_ref_id");
			// An alias left unbound stays out, so parsing names it as missing.
			if (connectorId != 0L) {
				connectors.put(row.getString("connector_number"), Collections.singletonMap("id", connectorId));
			}
		}
		Map<String, Object> params = new LinkedHashMap<>();
		for (DynamicObject row : trigger.getDynamicObjectCollection("params")) {
			String value = row.getString("param_value");
			// A param with no value stays out of params; an empty string is still kept.
			if (value != null) {
				params.put(row.getString("param_number"), value);
			}
		}
		// The details are read when publishing, so the version carries the diagram as it is now,
		// not as it is later edited.
		DataFlow flow = ResourceUtil.getResource(dataFlowId);

		Map<String, Object> json = new LinkedHashMap<>();
		json.put("event", trigger.getLong("event_model_id"));
		json.put("connectors", connectors);
		json.put("params", params);
		// Parsed back into an object so the diagram nests inside the JSON instead of being stored
		// as an escaped string.
		json.put("diagram", Json.toObject(flow.getDetailsJson()));
		return json;
	}

	/**
	 * Loads the trigger again, as enabling an MQ trigger binds its subscriber on the stored row.
	 */
	private static void setEnable(long triggerId, String enable) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
		trigger.set("enable", enable);
		SaveServiceHelper.save(new DynamicObject[] { trigger });
	}
}
