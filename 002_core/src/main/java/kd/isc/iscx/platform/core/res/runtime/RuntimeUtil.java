/*
 * Static helpers that rebuild a FlowRuntime from stored JSON. Each loader finds a data-flow
 * definition and calls fromJson on its fiber Flow with a runtime map. Trace and error-log records
 * both go through loadRuntime(long, String), which takes the runtime key of the stored JSON and
 * finds the definition through the stream's data_flow_def field.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;

public class RuntimeUtil {
	/**
	 * Loads only define_json_tag and returns its diagram entry, which is null when that key is
	 * absent.
	 */
	public static Map<String, Object> getDefineByDataFlowDefineId(long data_flow_define_id) {
		DynamicObject data_flow = BusinessDataServiceHelper.loadSingle(data_flow_define_id, "iscx_data_flow_define",
				"define_json_tag");
		Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow.getString("define_json_tag"));
		return (Map<String, Object>) define_json_tag.get("diagram");
	}

	/**
	 * The long here is a definition id, unlike the stream id taken by the String overload.
	 */
	public static FlowRuntime loadRuntime(long data_flow_def_id, Map<String, Object> runtimeMap) {
		DataFlowDefine data_flow_def = DataFlowDefine.get(data_flow_def_id);
		return data_flow_def.getFiberFlow().fromJson(runtimeMap);
	}

	/**
	 * The String argument selects the overload that treats the long as a stream id, not a
	 * definition id.
	 */
	public static FlowRuntime loadTraceRuntime(long id) {
		DynamicObject details_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_trace",
				"data_tag,data_stream_id");
		String data_tag = details_log.getString("data_tag");
		return loadRuntime(details_log.getLong("data_stream_id"), data_tag);
	}

	public static FlowRuntime loadErrorLogRuntime(long id) {
		DynamicObject details_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log", "task_context_tag,data_stream_id");
		String task_context_tag = details_log.getString("task_context_tag");
		return loadRuntime(details_log.getLong("data_stream_id"), task_context_tag);
	}

	/**
	 * The stored JSON must hold its runtime state under the runtime key; the definition is the one
	 * the stream record points to.
	 */
	public static FlowRuntime loadRuntime(long data_stream_id, String data_tag) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(data_tag);
		Map<String, Object> runtimeMap = (Map<String, Object>) data.get("runtime");
		DynamicObject info = BusinessDataServiceHelper.loadSingle(data_stream_id, "iscx_data_stream", "data_flow_def");
		DataFlowDefine data_flow_def = DataFlowDefine.get(info.getLong("data_flow_def"));
		return data_flow_def.getFiberFlow().fromJson(runtimeMap);
	}
}
