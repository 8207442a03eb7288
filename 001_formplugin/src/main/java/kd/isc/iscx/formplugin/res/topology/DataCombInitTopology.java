/*
 * Keeps the weaver's upstream lookup, which is the base tag scan plus the triggers pointing at
 * this flow, but replaces the downstream with just the one data model stored under data_model.id
 * in the details, not the nodes of a flow definition.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class DataCombInitTopology extends DataWeaverTopology {

	public DataCombInitTopology(long id, String type) {
		super(id, type);

	}

	@Override
	public Set<String> getUpStreamSet() {
		return super.getUpStreamSet();
	}

	@Override
	public Set<String> getDownStreamSet() {
		Set<String> downStream = new LinkedHashSet<String>(2);

		Map<String, Object> details = DataFlowEditorUtil.getDetailsByResourceId(this.id);

		this.addResource(downStream, D.l(ResourceUtil.getValue(details, new String[] {"data_model", "id"})));// 数据流编排自带的入参模型
		return downStream;
	}
}
