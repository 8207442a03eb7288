/*
 * Reads rows for a query resource through a named connector and returns at most maxCount of them,
 * where maxCount must not exceed 1000. The resource's license flag is pushed onto
 * ConnectionManager before the connection opens and popped in the outer finally. The query's
 * reader is closed before the connection, and the connection is closed before the license pop.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.service.IscDataExtractService;

public class IscDataExtractServiceImpl implements IscDataExtractService {
	@Override
	public List<Map<String, Object>> query(Map<String, Object> params, long queryRes, String connector, int maxCount) {
		// The cap is checked before any resource lookup or connection, so an oversized request
		// opens nothing.
		if (maxCount > 1000) {
			throw new IllegalArgumentException("maxCount is more than 1000.");
		}
		
		AbstractDataQuery query = ResourceUtil.getResource(queryRes);
		// The push happens outside the try, so the matching pop in the finally also runs when
		// Connector.get or getConnection throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", queryRes));
		try (ConnectionWrapper cn = Connector.get(connector).getConnection()) {
			ObjectReader<? extends Map<String, Object>> reader = query.invoke(null, cn, params, maxCount);
			try {
				List<Map<String, Object>> rows = new ArrayList<>(maxCount);
				for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
					rows.add(row);
					// The size test follows the add, so every read row is kept before the cap is
					// checked; with maxCount 1000 the loop stops right after the 1000th row and
					// leaves the rest unread.
					if (rows.size() >= maxCount) {
						break;
					}
				}
				return rows;
			} finally {
				reader.close();
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}
	
}
