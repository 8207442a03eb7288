/*
 * Flow listener that reads the data model's variable from the execution and, when MarkedReader
 * reports that record as ignored, stops the current fiber.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class StopOnIgnored implements Listener {

	/**
	 * Gives the variable name under which the record is looked up.
	 */
	private AbstractDataModel model;

	public StopOnIgnored(AbstractDataModel model) {
		this.model = model;
	}

	@Override
	public void execute(Execution e) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) e.get(model.getVariableName());
		if (MarkedReader.isIgnored(data)) {
			FiberTask.stopCurrentFiber(e);
		}

	}

}
