/*
 * The base class for data-load resources. The constructor reads the ids of the input and output
 * models from the details, rejects a resource that uses the same id for both, and resolves the two
 * models through CacheableObjectManager. A consumer asks for exactly one connector, "$tar", for
 * the target system. The final build method takes that connector from the supplied map and hands
 * it to the subclass's build. Subclasses also supply the application object that does the work
 * against a given target connector.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractDataConsumer extends Resource implements DataHandler {
	
	private AbstractDataModel input;
	private AbstractDataModel output;

	protected AbstractDataConsumer(long id,String number,String name, ResourceType resourceType, Map<String, Object> details) {
		super(id,number,name, resourceType, details);
		// Reads the nested "id" under the "input" entry of the details and converts it to a long.
		long input = D.l(ResourceUtil.getValue(details, "input", "id"));
		long output = D.l(ResourceUtil.getValue(details, "output", "id"));
		
		// The check runs on the raw ids before any lookup, so input 5 with output 5 fails here
		// even if model 5 exists.
		if (input == output)
			throw new IscBizException(String.format(ResManager.loadKDString("数据加载（%s）的输入/输出不允许是同一个数据模型。", "AbstractDataConsumer_3", "isc-iscx-platform-core"), this));
		
		// Both results are cast to AbstractDataModel, so an id that resolves to another kind of
		// resource fails with a ClassCastException.
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
		this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
	}

	@Override
	public final AbstractDataModel getInput() {
		return this.input;
	}

	@Override
	public final AbstractDataModel getOutput() {
		return this.output;
	}

	@Override
	public final boolean isFiberTerminal() {
		// Final and always false for every consumer subclass.
		return false;
	}

	@Override
	public final List<SystemInfo> requiredConnectors() {
		// The "$tar" key declared here is the one that build looks up in the connector map.
		return Collections.singletonList(new SystemInfo("$tar", getScopeName(), ResManager.loadKDString("目标系统", "AbstractDataConsumer_2", "isc-iscx-platform-core")));
	}

	@Override
	public final void build(NodeBuilder node,Map<String, Object> details,Map<String,Connector> connectors,boolean batchMode) {
		// If the map has no "$tar" entry, null is passed to the subclass's build.
		Connector $tar = connectors.get("$tar");
		build(node, details, $tar, batchMode);
	}

	protected abstract void build(NodeBuilder node, Map<String, Object> details,Connector tar, boolean batchMode);
	
	abstract public Object getDataConsumerApplication(Connector tar);
	
}
