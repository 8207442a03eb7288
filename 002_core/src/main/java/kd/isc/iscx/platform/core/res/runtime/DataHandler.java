/*
 * Contract for resources placed on data-flow nodes: DataFlowParser calls build to configure a
 * node, declares getInput and getOutput as flow variables, and uses isFiberTerminal for listeners
 * and cycle checks.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

public interface DataHandler {
	void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode);

	boolean isFiberTerminal();

	List<SystemInfo> requiredConnectors();

	AbstractDataModel getInput();

	AbstractDataModel getOutput();

	long getId();

	String getName();

	String getNumber();
}
