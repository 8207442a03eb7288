/*
 * Runs a load resource's consumer application against a named target connector, for one record or
 * for a list of records. The application is either single-record or batch, and each public method
 * adapts to both kinds. One record given to a batch application is sent as a one-element batch,
 * and its single output is returned. A list given to a single-record application is handled record
 * by record, each call with its own license push and connection. Each path pushes the license flag
 * of the application's data handler and pops it in a finally.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataBatchConsumerApplication;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataConsumer;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataConsumerApplication;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.service.IscDataLoadService;

public class IscDataLoadServiceImpl implements IscDataLoadService {
	@Override
	public Map<String, Object> invoke(Map<String, Object> tar, long loadRes, String connector) {
		Connector tarConnector = Connector.get(connector);
		AbstractDataConsumer consumer = ResourceUtil.getResource(loadRes);
		// The application's runtime type picks the path; anything other than the single-record
		// type is cast to the batch type, and that cast throws ClassCastException if it matches
		// neither.
		Object app = consumer.getDataConsumerApplication(tarConnector);
		if (app instanceof AbstractDataConsumerApplication) {
			return invoke((AbstractDataConsumerApplication) app, tar, tarConnector);
		} else {
			AbstractDataBatchConsumerApplication appx = (AbstractDataBatchConsumerApplication) app;
			List<Map<String, Object>> result = invokeX(appx, Collections.singletonList(tar), tarConnector);
			// The batch path returns one output per input in order, so index 0 is the output for
			// tar.
			return result.get(0);
		}
	}
	
	private Map<String, Object> invoke(AbstractDataConsumerApplication app, Map<String, Object> tar, Connector tarConnector) {
		// The license flag is looked up by the data handler's id, not by loadRes; the pop in the
		// finally runs even when opening the connection fails.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", app.getDataHandler().getId()));
		try (ConnectionWrapper cn = tarConnector.getConnection()) {
			return app.invoke(null, cn, tar);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Override
	public List<Map<String, Object>> invokeX(List<Map<String, Object>> tars, long loadRes, String connector) {
		Connector tarConnector = Connector.get(connector);
		AbstractDataConsumer consumer = ResourceUtil.getResource(loadRes);
		Object appx = consumer.getDataConsumerApplication(tarConnector);
		if (appx instanceof AbstractDataBatchConsumerApplication) {
			return invokeX((AbstractDataBatchConsumerApplication) appx, tars, tarConnector);
		} else {
			AbstractDataConsumerApplication app = (AbstractDataConsumerApplication) appx;
			// The result is in input order. Each record opens and closes its own connection, so
			// ten records mean ten connections and ten license push/pop pairs.
			List<Map<String, Object>> result = new ArrayList<>(tars.size());
			for (Map<String, Object> tar : tars) {
				result.add(invoke(app, tar, tarConnector));
			}
			return result;
		}
	}

	private List<Map<String, Object>> invokeX(AbstractDataBatchConsumerApplication app, List<Map<String, Object>> tars, Connector tarConnector) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", app.getDataHandler().getId()));
		try (ConnectionWrapper cn = tarConnector.getConnection()) {
			// Each input map is wrapped as the third constructor argument of a Data entry; doBatch
			// is expected to fill each entry's output in place.
			List<AbstractBatchApplication.Data> batch = new ArrayList<>(tars.size());
			for (Map<String, Object> tar : tars) {
				batch.add(new AbstractBatchApplication.Data(null, null, tar, null));
			}
			app.doBatch(null, cn, batch);
			// Outputs are read back from the same Data entries, so results line up with tars index
			// by index.
			List<Map<String, Object>> results = new ArrayList<>(tars.size());
			for (AbstractBatchApplication.Data data : batch) {
				results.add(data.getOutput());
			}
			return results;
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
