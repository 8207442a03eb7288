/*
 * Converts source records into target records with mapping resources, holding one connection to
 * the source connector and one to the target connector. The target connection is opened inside the
 * source connection and closed before it. In both methods a resource's license flag is pushed
 * before the connections open and popped in a finally.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.map.AbstractDataMapping;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.service.IscDataTransferService;

/**
 * 格式转换相关服务的实现
 *
 */
public class IscDataTransferServiceImpl implements IscDataTransferService {
	@Override
	public Map<String, Object> mapping(Map<String, Object> src, long mappingRes, String srcConnector, String tarConnector) {
		// The resource and both connectors are resolved before the license push, so a lookup
		// failure never reaches the push or the pop.
		AbstractDataMapping res = ResourceUtil.getResource(mappingRes);
		Connector srcConn = Connector.get(srcConnector);
		Connector tarConn = Connector.get(tarConnector);
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", mappingRes));
		try (ConnectionWrapper srcCn = srcConn.getConnection()) {
			try (ConnectionWrapper tarCn = tarConn.getConnection()) {
				// The target starts empty in insertion order, and doMapping fills it from src
				// using both connections.
				Map<String, Object> tar = new LinkedHashMap<>(src.size());
				res.doMapping(srcCn, tarCn, src, tar);
				return tar;
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Override
	public List<Map<String, Object>> mappingX(List<Map<String, Object>> srcs, List<Long> mappingResList, String srcConnector, String tarConnector) {
		// One empty target map is created per source before any mapping runs, so tars[i] pairs
		// with srcs[i].
		List<Map<String, Object>> tars = new ArrayList<>(srcs.size());
		for (Map<String, Object> src : srcs) {
			tars.add(new LinkedHashMap<String, Object>(src.size()));
		}
		Connector srcConn = Connector.get(srcConnector);
		Connector tarConn = Connector.get(tarConnector);
		// Only the first mapping resource's license flag is pushed; an empty mappingResList makes
		// get(0) throw IndexOutOfBoundsException before any connection opens.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", mappingResList.get(0)));
		try (ConnectionWrapper srcCn = srcConn.getConnection()) {
			try (ConnectionWrapper tarCn = tarConn.getConnection()) {
				// Resources are applied in list order to the whole lists, so a later mapping sees
				// what earlier ones already wrote into tars.
				for(long mappingRes : mappingResList) {
					AbstractDataMapping res = ResourceUtil.getResource(mappingRes);
					res.doMapping(srcCn, tarCn, srcs, tars);
				}
			}
		} finally {
			ConnectionManager.popResLicense();
		}
		// The filled targets are returned after both connections are closed and the license is
		// popped.
		return tars;
	}
}
