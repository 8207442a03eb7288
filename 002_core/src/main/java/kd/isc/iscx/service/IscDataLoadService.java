package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Writes records through a load resource on a connector, given by number.
 */
public interface IscDataLoadService {

	Map<String, Object> invoke(Map<String, Object> tar, long loadRes, String connector);

	/**
	 * The list form of invoke, taking and giving lists of records.
	 */
	List<Map<String, Object>> invokeX(List<Map<String, Object>> tars, long loadRes, String connector);
}
