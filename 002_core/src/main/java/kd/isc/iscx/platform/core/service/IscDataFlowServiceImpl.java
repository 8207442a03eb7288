/*
 * Exposes data flow triggers by their number: enable and disable them, and start a flow either
 * with a prepared batch or with parameters. A run of a flow can also be inspected, retried or
 * asked to terminate by its id. Trigger numbers resolve to ids through DataFlowHelper. The start
 * paths go trigger to DataFlowTrigger to DataFlowDefine, build a DataStreamJob, submit it to
 * JobEngine and return the job's owner id. The four trigger-based methods turn any exception into
 * a KDBizException with code ISC_BIZ_EXCEPTION.
 */
package kd.isc.iscx.platform.core.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;
import kd.isc.iscx.service.IscDataFlowService;

public class IscDataFlowServiceImpl implements IscDataFlowService{

	/**
	 * Loads the trigger record of type iscx_data_flow_trigger by the id behind the number and
	 * passes the whole record to ConnectorUtil.enable; disable below mirrors this with
	 * ConnectorUtil.disable.
	 */
	@Override
	public void enable(String triggerNumber) {

		try {
			long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
			ConnectorUtil.enable(trigger);
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			// The cascade message gathers the nested causes' messages and is cut to 8000
			// characters for the error code; the original exception stays attached as the cause.
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}

	@Override
	public void disable(String triggerNumber) {

		try {
			long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
			ConnectorUtil.disable(trigger);
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}
	
	/**
	 * Builds the job directly from the caller's batch of records rather than from parameters, then
	 * submits it the same way start does.
	 */
	@Override
	public long startX(String triggerNumber, List<Map<String, Object>> batch) {
		try {
			DataFlowDefine flow = findDataFlowDefine(triggerNumber);
			DataStreamJob job = DataFlowHelper.newDataStreamJob(flow, batch, null);
			JobEngine.submit(job);
			return job.getOwnerId();
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}

	@Override
	public long start(String triggerNumber, Map<String, Object> params) {
		try {
			DataFlowDefine flow = findDataFlowDefine(triggerNumber);
			// Unlike startX, the job gets its input from params through buildJobByFlowWithParams.
			DataStreamJob job = DataFlowHelper.buildJobByFlowWithParams(flow, params, null);
			JobEngine.submit(job);
			return job.getOwnerId();
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}

	/**
	 * Two lookups: the trigger number gives the trigger id, and the trigger gives the data flow id
	 * used to fetch the flow definition.
	 */
	private DataFlowDefine findDataFlowDefine(String triggerNumber) {
		long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
		DataFlowTrigger task = DataFlowTrigger.get(triggerId);
		return DataFlowDefine.get(task.getDataFlowId());
	}

	@Override
	public Map<String, Object> getState(long procInstId) {
		// Only the state and context_tag fields of the iscx_data_stream record are loaded.
		DynamicObject o = BusinessDataServiceHelper.loadSingle(procInstId, "iscx_data_stream", "state,context_tag");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("state", o.get("state"));
		// context_tag holds JSON; when it parses to null, the result carries only state, otherwise
		// the four counters are copied under the same key names they have in the JSON.
		Map<String, Object> ctx = (Map) Json.toObject(D.s(o.get("context_tag")));
		if (ctx != null) {
			m.put("total", ctx.get("total"));
			m.put("success", ctx.get("success"));
			m.put("terminated", ctx.get("terminated"));
			m.put("ommitted", ctx.get("ommitted"));
		}
		return m;
	}

	@Override
	public boolean retry(long procInstId) {
		// Wraps the single id in a list for the batch retry helper and reports true when it
		// returns a count above zero.
		return DataFlowHelper.retry(D.asList(procInstId)) > 0;
	}

	@Override
	public void tryTerminate(long procInstId) {
		DataFlowHelper.tryTerminate(procInstId);
	}
}
