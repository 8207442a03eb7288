/*
 * Single-record compare: each in-memory record is matched to one target record through the $tar
 * connector, and the pair is compared using the settings of the DataCompare resource.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractDataApplication;

/**
 * 数据比对流程节点（非批处理模式）。
 *
 */
public class DataCompareApplication extends AbstractDataApplication {

	private DataCompare comp;
	private Connector $tar;

	protected DataCompareApplication(DataCompare res, Connector $tar) {
		super(res);
		this.comp = res;
		this.$tar = $tar;
	}

	@Override
	protected Map<String, Object> invoke(Execution e, Map<String, Object> memData) {
		Map<String, Object> dbData = DataCompareUtil.queryOne(comp, $tar, memData);
		return DataCompareUtil.doCompare(comp, memData, dbData);
	}
}
