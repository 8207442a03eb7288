package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Maps records from a source connector's shape to a target connector's through mapping resources.
 */
public interface IscDataTransferService {

	Map<String, Object> mapping(Map<String, Object> src, long mappingRes, String srcConnector, String tarConnector);

	/**
	 * Takes a list of mapping resource ids where mapping takes only one.
	 */
	List<Map<String, Object>> mappingX(List<Map<String, Object>> srcs, List<Long> mappingResList, String srcConnector,
			String tarConnector);
}
