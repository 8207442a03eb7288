/*
 * Batch-mode data filter resource whose condition script works against an external system
 * connection. The parser builds it from stored details and reads batch_size. Build then attaches a
 * DataFilterXApplication with that batch size and the connector bound to $connection. It also adds
 * a StopOnIgnored listener for the filter's output, which fires when the application completes.
 * The resource declares one required connector slot, $connection, and always reports batch mode.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.StopOnIgnored;

public class DataFilterX extends DataFilter implements DataHandler, BatchSupportable {
	private int batchSize;

	public static class DataFilterXParser extends ResourceType {

		public DataFilterXParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFilterX(id, number, name, this, details);
		}
	}

	private DataFilterX(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		batchSize = D.i(details.get("batch_size"));
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		// The key matches the slot declared in requiredConnectors. A flow that leaves it unset
		// fails here with an IscBizException naming this filter, rather than failing later on a
		// null connector at run time.
		Connector connector = connectors.get("$connection");
		if (connector != null) {
			node.biz(new DataFilterXApplication(this, batchSize, connector), WAIT_FOR_BATCH_TASK);
			node.listener(Event.ON_APP_COMPLETED, new StopOnIgnored(getOutput()));
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("数据过滤“%s”需要访问外部系统，请修改数据流设置连接器。", "DataFilter_3",
					"isc-iscx-platform-core", new Object[0]), this));
		}
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		return Collections.singletonList(new SystemInfo("$connection", getScopeName(),
				ResManager.loadKDString("外部系统", "DataFilter_2", "isc-iscx-platform-core", new Object[0])));
	}

	@Override
	public boolean isBatchMode() {
		return true;
	}

}
