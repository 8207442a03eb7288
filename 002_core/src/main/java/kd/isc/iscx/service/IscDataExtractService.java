package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Runs a query resource on a connector, given by number.
 */
public interface IscDataExtractService {

	/**
	 * queryRes is a resource id, while the connector is given by its number.
	 */
	List<Map<String, Object>> query(Map<String, Object> params, long queryRes, String connector, int maxCount);
}
