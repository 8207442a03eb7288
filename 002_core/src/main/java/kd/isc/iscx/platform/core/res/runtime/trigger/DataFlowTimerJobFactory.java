/*
 * Rebuilds DataFlowTimerJob instances from the JSON param string that DataFlowTimerJob.getParam
 * writes.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataFlowTimerJobFactory implements JobFactory {
	@Override
	public String getType() {
		// Type name under which these jobs are registered and restored.
		return "EventModel.Timer";
	}

	@Override
	@SuppressWarnings("unchecked")
	public Job restore(String title, String param) {
		Map<Object, Object> params = (Map<Object, Object>) Json.toObject(param);
		long id = D.l(params.get("id"));
		String tit = D.s(params.get("title"));
		String schedule = D.s(params.get("schedule"));
		long count = D.l(params.get("count"));
		long expireTime = D.l(params.get("expireTime"));
		long jobMutex = D.l(params.get("jobMutex"));
		// The constructor order differs from the key order: schedule, count, id, title,
		// expireTime, jobMutex.
		return new DataFlowTimerJob(schedule, count, id, tit, expireTime, jobMutex);
	}

	@Override
	public String getOwnerEntity() {
		return "iscx_data_flow_trigger";
	}
}
