package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Starts and watches data flows by the number of their trigger.
 */
public interface IscDataFlowService {

	void enable(String triggerNumber);

	void disable(String triggerNumber);

	long startX(String triggerNumber, List<Map<String, Object>> batch);

	long start(String triggerNumber, Map<String, Object> params);

	/**
	 * These take the process instance id, not a trigger number.
	 */
	Map<String, Object> getState(long procInstId);

	boolean retry(long procInstId);

	void tryTerminate(long procInstId);
}
