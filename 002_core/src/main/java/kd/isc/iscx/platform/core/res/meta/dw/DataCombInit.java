/*
 * Flow node resource that fixes which data model a flow works on while forwarding each record
 * unchanged. The parser creates it from resource details, and the constructor resolves the
 * referenced DataComb. build then registers an application whose invoke returns its input map as
 * is.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractDataApplication;

/**
 * 数据贯通流程运行节点，规定运行时操作的数据模型，数据原样传递
 *
 */
public class DataCombInit extends Resource implements DataHandler {
	private DataComb dataModel;

	public static class DataCombInitParser extends ResourceType {
		public DataCombInitParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataCombInit(id, number, name, this, details);
		}
	}

	private DataCombInit(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// The model is found through details.data_model.id. The resolved resource must be a
		// DataComb, or the cast fails at construction.
		long data_model_id = D.l(ResourceUtil.getValue(details, "data_model", "id"));
		this.dataModel = (DataComb) ResourceUtil.getResource(data_model_id);
	}

	@Override
	public boolean isFiberTerminal() {
		return false;
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		// No connectors are needed, so build uses nothing from the connectors map.
		return Collections.emptyList();
	}

	/**
	 * Input is the comb's main model, while output is the whole comb. Records therefore enter
	 * under one model and leave described by the combined one.
	 */
	@Override
	public AbstractDataModel getInput() {
		return this.dataModel.getMainModel();
	}

	@Override
	public AbstractDataModel getOutput() {
		return this.dataModel;
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		// No query or transformation happens: the same map object that arrives is returned.
		node.biz(new AbstractDataApplication(this) {
			@Override
			protected Map<String, Object> invoke(Execution e, Map<String, Object> data) {
				return data;
			}
		});
	}

}
