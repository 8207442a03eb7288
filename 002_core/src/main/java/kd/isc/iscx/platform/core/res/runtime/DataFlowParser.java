/*
 * Turns a data-flow definition and its diagram map into an engine Flow, then rejects flows the
 * runtime cannot run. parse runs the steps in a fixed order. Nodes come from diagram.define.nodes
 * and transitions from diagram.define.edges, and merge/split features are set once edge counts are
 * known. The start event's trigger and variables are then wired from builder attributes that
 * buildStartNode left behind. After builder.end(), the built Flow is checked for cycles among
 * non-terminal nodes and for batch nodes whose relative order no path fixes; failures raise
 * IscBizException with localized text.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.FC;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCheckCancelSignalListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeResumeListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeSuspendListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeTerminatedListener;

/**
 * Stateless helper; every method is static and works only on the builder, maps and Flow passed in.
 */
class DataFlowParser {

	/**
	 * The flow id is the definition id as a string and the title is name(number), e.g.
	 * Orders(DF01). buildDataStreamTrigger reads the EVENT_MODEL, EVENT_CONNECTOR and
	 * EVENT_NODE_ID attributes, which buildNodes sets only when node "1" is bound to an event
	 * model, so that step must follow buildNodes.
	 */
	static Flow parse(DataFlowDefine def, Map<String, Object> diagram) {
		String title = def.getName() + "(" + def.getNumber() + ")";
		String id = String.valueOf(def.getId());
		FlowBuilder builder = FC.getFactory().newInstance(id, title);

		// 保证 nodes 的存在性, 不考虑具体的关系
		buildNodes(diagram, builder, def);

		buildTransition(diagram, builder);

		// 节点特征的设置一定要在 transition 创建之后进行
		setNodesFeature(diagram, builder);

		buildDataStreamTrigger(def, builder);

		// One terminated listener on the root covers the whole runtime, separate from the per-node
		// listeners.
		builder.getRootBuilder().listener(Event.ON_TERMINATED, FiberRuntimeTerminatedListener.L);

		Flow flow = builder.end();
		// Both checks run on the built Flow rather than the builder because they need resolved
		// transitions, node attributes and applications.
		checkPathCycle(flow);
		checkConcurrentBatchTask(flow);

		return flow;
	}

	/**
	 * Must follow buildTransition because in/out counts are only final once every edge exists. A
	 * node with two incoming edges becomes a smart merge and one with two outgoing edges an AND
	 * split, while a node with one of each is left as is.
	 */
	private static void setNodesFeature(Map<String, Object> diagram, FlowBuilder builder) {
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
		for (Map<String, Object> item : nodes) {
			NodeBuilder node = builder.getNode(D.s(item.get("id")));
			// 多入设置成智能会合
			if (node.inComingsCount() > 1) {
				node.smartMerge();
			}
			// 多出设置成并行分支
			if (node.outGoingsCount() > 1) {
				node.andSplit();
			}
		}
	}

	/**
	 * Creates one NodeBuilder per diagram node, keyed by its id and titled by its name. A node
	 * whose details.resource.id is set must resolve to a DataHandler, or to an event model when
	 * the node id is "1". Anything else throws, including an event model on any other node. Nodes
	 * with no resource id are still created and get only the common listeners.
	 */
	private static void buildNodes(Map<String, Object> diagram, FlowBuilder builder, DataFlowDefine def) {
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
		for (Map<String, Object> item : nodes) {
			NodeBuilder node = builder.node(D.s(item.get("id")), D.s(item.get("name")));

			Object resId = ResourceUtil.getValue(item, "details", "resource", "id");
			if (resId != null) {
				Resource res = ResourceUtil.getResource(D.l(resId));
				if (res instanceof DataHandler) {
					buildNode(def, item, node, (DataHandler) res);
				} else if (res instanceof AbstractEventModel && node.getId().equals("1")) {
					buildStartNode(builder, node, def, (AbstractEventModel) res, item);
				} else {
					String message = String.format(ResManager.loadKDString("资源“%1$s”没有实现 ForDataFlow 接口，不能用于节点“%2$s”。",
							"DataFlowParser_13", "isc-iscx-platform-core", new Object[0]), res, node.getTitle());
					throw new IscBizException(message);
				}
			}

			// Only nodes left without an application by the steps above get the completion
			// listener here; buildNode adds it on its own for non-terminal handlers.
			if (node.getApplication() == null) {
				node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);
			}
			node.listener(Event.ON_SUSPENED, FiberNodeSuspendListener.L);
			node.listener(Event.ON_RESUMED, FiberNodeResumeListener.L);
			node.setSynchronizer(DataFlowNodeExecutionSync.IMPL);

			// Nodes of type "End" also report runtime completion and are made smart merges even
			// with a single incoming edge.
			if ("End".equals(item.get("type"))) {
				node.listener(Event.ON_COMPLETED, FiberRuntimeCompletedListener.L);
				node.smartMerge();
			}
		}
	}

	/**
	 * Declares the event model's output as a flow variable and stores the model, its connector and
	 * this node's id on the builder for buildDataStreamTrigger.
	 */
	private static void buildStartNode(FlowBuilder builder, NodeBuilder node, DataFlowDefine def,
			AbstractEventModel res, Map<String, Object> item) {
		createVariable(node.getFlowBuilder(), res.getOutput());

		builder.setAttribute("EVENT_CONNECTOR", getEventConnector(def, res, item));
		builder.setAttribute("EVENT_MODEL", res);
		builder.setAttribute("EVENT_NODE_ID", node.getId());
	}

	/**
	 * Returns the binding whose key equals the event model's system number, or null when the model
	 * has no system info or nothing matches. getConnectors runs first, so a binding without a
	 * connector alias throws even when systemInfo is null.
	 */
	private static Connector getEventConnector(DataFlowDefine def, AbstractEventModel res, Map<String, Object> item) {
		Map<String, Connector> connectors = getConnectors(def, item);

		SystemInfo systemInfo = res.getSystemInfo();
		if (systemInfo == null) {
			return null;
		}
		String connectorAlias = systemInfo.getNumber();
		return connectors.get(connectorAlias);
	}

	/**
	 * The stored EVENT_MODEL attribute is null when no node "1" carries an event model, which also
	 * fails the equality check. Connector and node id then go to def.initTrigger.
	 */
	private static void buildDataStreamTrigger(DataFlowDefine def, FlowBuilder builder) {
		// 检查存储的事件配置与 定义中的事件配置 是否一致
		AbstractEventModel eventModel = def.getEventModel();
		if (!eventModel.equals(builder.getAttribute("EVENT_MODEL"))) {
			throw new IscBizException(ResManager.loadKDString("数据流开始节点的事件模型与启动方案的事件模型不一致。",
					"DataFlowParser_2", "isc-iscx-platform-core", new Object[0]));
		}

		Connector connector = (Connector) builder.getAttribute("EVENT_CONNECTOR");
		String nodeId = (String) builder.getAttribute("EVENT_NODE_ID");
		def.initTrigger(connector, nodeId);

		// 将事件模型的输出变量放入流程引擎中
		createVariable(builder, eventModel.getOutput());
	}

	/**
	 * Variables are declared before build, and checkBatchMode runs after it, because the check
	 * inspects the application and callback that build set on the node.
	 */
	private static void buildNode(DataFlowDefine def, Map<String, Object> item, NodeBuilder node, DataHandler res) {
		// 主动创建输入输出变量
		createVariable(node.getFlowBuilder(), res.getInput());
		createVariable(node.getFlowBuilder(), res.getOutput());

		// DataHandler 本身的实现会根据具体的需求, 生成相应的 application 和
		// callback.
		Map<String, Object> details = (Map<String, Object>) item.get("details");
		res.build(node, details, getConnectors(def, item), D.x(item.get("batch_mode")));
		checkBatchMode(item, res, node);

		node.listener(Event.ON_READY, FiberNodeCheckCancelSignalListener.L);

		if (!res.isFiberTerminal()) {
			node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);
		}

		// Kept as a node attribute so checkPathCycle and calcTerminalNodeCount can read it from
		// the built Node.
		node.setAttribute("is_terminal", res.isFiberTerminal());
	}

	/**
	 * Handlers that do not implement BatchSupportable always get the non-batch rules, whatever
	 * batch_mode says; for BatchSupportable handlers the batch_mode flag picks the rule set.
	 */
	private static void checkBatchMode(Map<String, Object> item, DataHandler res, NodeBuilder node) {
		// 不支持批处理模式
		if (!(res instanceof BatchSupportable)) {
			checkNodeForNotBatchMode(node);
		} else {
			boolean batchMode = D.x(item.get("batch_mode"));
			if (batchMode) {
				checkNodeForBatchMode(node);
			} else {
				checkNodeForNotBatchMode(node);
			}
		}
	}

	/**
	 * A non-batch node may have neither an AbstractBatchApplication nor any callback.
	 */
	private static void checkNodeForNotBatchMode(NodeBuilder node) {
		if (node.getApplication() instanceof AbstractBatchApplication) {
			String message = String.format(ResManager.loadKDString(
					"节点“%s”没有启用批处理模式，但它的 application 继承了 AbstractBatchApplication。", "DataFlowParser_14",
					"isc-iscx-platform-core", new Object[0]), node);
			throw new IscBizException(message);
		}

		if (node.getCallback() != null) {
			String message = String.format(
					ResManager.loadKDString("节点“%s”没有启用了批处理模式，但它设置了 callback。", "DataFlowParser_15",
							"isc-iscx-platform-core", new Object[0]),
					node);
			throw new IscBizException(message);
		}
	}

	/**
	 * A batch node needs all three: an AbstractBatchApplication, a callback, and that callback
	 * being the very WAIT_FOR_BATCH_TASK instance, compared by identity.
	 */
	private static void checkNodeForBatchMode(NodeBuilder node) {
		if (!(node.getApplication() instanceof AbstractBatchApplication)) {
			String message = String.format(ResManager.loadKDString(
					"节点“%s”启用了批处理模式，但它的 application 没有继承 AbstractBatchApplication。", "DataFlowParser_16",
					"isc-iscx-platform-core", new Object[0]), node);
			throw new IscBizException(message);
		}

		if (node.getCallback() == null) {
			String message = String.format(ResManager.loadKDString(
					"节点“%s”启用了批处理模式，但它没有设置 callback，将导致数据线任务无法与批处理任务正确交互。", "DataFlowParser_17",
					"isc-iscx-platform-core", new Object[0]), node);
			throw new IscBizException(message);
		}

		if (node.getCallback() != BatchSupportable.WAIT_FOR_BATCH_TASK) {
			String message = String.format(
					ResManager.loadKDString("节点“%s”启用了批处理模式，但它设置的 callback 不是 BatchSupportable.WAIT_FOR_BATCH_TASK。",
							"DataFlowParser_18", "isc-iscx-platform-core", new Object[0]),
					node);
			throw new IscBizException(message);
		}
	}

	/**
	 * The first model registered under a variable name wins; later models with the same name are
	 * ignored, so two handlers sharing a variable name share one variable and its data_model
	 * attribute.
	 */
	private static void createVariable(FlowBuilder flow, AbstractDataModel m) {
		String name = m.getVariableName();

		if (flow.getVariable(name) == null) {
			flow.variable(name, name, m.getName(), m.getDataType()).setAttribute("data_model", m);
		}
	}

	/**
	 * Maps each details.connctor_binding entry's system_number to the definition's connector for
	 * its system_connector alias, in binding order. With no bindings the result is an empty map,
	 * and an entry with no alias throws IllegalArgumentException naming the node. A repeated
	 * system_number replaces the earlier entry.
	 */
	private static Map<String, Connector> getConnectors(DataFlowDefine def, Map<String, Object> item) {
		List<Map<String, Object>> bindings = (List<Map<String, Object>>) ResourceUtil.getValue(item, "details",
				"connctor_binding");
		if (bindings == null) {
			return Collections.emptyMap();
		}

		Map<String, Connector> connectors = new LinkedHashMap<String, Connector>(bindings.size());
		for (Map<String, Object> e : bindings) {
			String key = D.s(e.get("system_number"));
			String alias = D.s(e.get("system_connector"));
			if (alias != null) {
				connectors.put(key, def.getConnector(alias));
			} else {
				throw new IllegalArgumentException(
						String.format(
								ResManager.loadKDString("节点“%s”没有指定连接器。", "DataFlowParser_19",
										"isc-iscx-platform-core", new Object[0]),
								item.get("name")));
			}
		}
		return connectors;
	}

	/**
	 * Transition ids are source-target, e.g. 3-5. A second edge from 3 to 5 is skipped, while 5-3
	 * is kept as a separate transition.
	 */
	private static void buildTransition(Map<String, Object> diagram, FlowBuilder flow) {
		List<Map<String, Object>> edges = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "edges");
		Set<String> trans = new HashSet<String>(edges.size());

		for (Map<String, Object> e : edges) {
			String from = D.s(e.get("src_node_id"));
			String to = D.s(e.get("dst_node_id"));
			String id = from + "-" + to;
			if (trans.add(id)) {
				flow.transition(id, id, from, to, Transition.Type.NORMAL);
			}
		}
	}

	/**
	 * Edges leaving terminal nodes are left out, so a loop that passes through a terminal node is
	 * accepted. A topological order shorter than the node count is treated as a cycle; e.g. edges
	 * 2-3 and 3-2 between non-terminal nodes leave those two unordered and parsing fails.
	 */
	private static void checkPathCycle(Flow flow) {
		Graph<String> g = new Graph<String>();
		for (Node n : flow.getRoot().getChildren()) {
			g.appendVertex(n.getId(), n.getId());
		}
		for (Node n : flow.getRoot().getChildren()) {
			for (Transition t : n.getOutGoing()) {
				if (D.x(t.getSource().getAttribute("is_terminal"))) {
					continue;
				}
				g.appendEdge(t.getSource().getId(), t.getTarget().getId(), t);
			}
		}
		List<String> sequence = g.topSort();
		if (sequence.size() != flow.getRoot().getChildren().size()) {
			throw new IscBizException(ResManager.loadKDString("数据流图中存在环，不可启用。", "DataFlowParser_10",
					"isc-iscx-platform-core", new Object[0]));
		}
	}

	/**
	 * Counts built nodes whose is_terminal attribute is true, an attribute only buildNode sets.
	 */
	static int calcTerminalNodeCount(Flow flow) {
		int count = 0;
		for (Node n : flow.getRoot().getChildren()) {
			if (D.x(n.getAttribute("is_terminal"))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Every pair of nodes with a batch application must be joined by a path in one direction or
	 * the other. With batch nodes A, B and C, the pairs A-B, A-C and B-C are each checked, and the
	 * first unordered pair throws; zero or one batch node needs no check.
	 */
	private static void checkConcurrentBatchTask(Flow flow) {
		List<Node> batchTasks = new ArrayList<Node>();
		for (Node node : flow.getRoot().getChildren()) {
			if (node.getApplication() instanceof AbstractBatchApplication) {
				batchTasks.add(node);
			}
		}

		if (batchTasks.size() <= 1) {
			return;
		}

		// Reachability uses the root's engine graph, not the graph built in checkPathCycle.
		kd.isc.iscb.util.flow.core.i.arithmetic.Graph g = flow.getRoot().getGraph();
		Node[] nodes = batchTasks.toArray(new Node[batchTasks.size()]);
		for (int i = 0, k = nodes.length - 1; i < k; i++) {
			for (int j = i + 1; j < nodes.length; j++) {
				Node a = nodes[i];
				Node b = nodes[j];
				if (!isReachable(g, a, b)) {
					throw new IscBizException(
							String.format(ResManager.loadKDString(
									"节点“%1$s”与节点“%2$s”之间的执行顺序不确定，请在二者之间添加连线确定执行的先后顺序。", "DataFlowParser_20",
									"isc-iscx-platform-core", new Object[0]), a, b));
				}
			}
		}
	}

	/**
	 * True if either node reaches the other, so the order of a and b does not matter.
	 */
	private static boolean isReachable(kd.isc.iscb.util.flow.core.i.arithmetic.Graph g, Node a, Node b) {
		return g.reach(a.getId(), b.getId()) || g.reach(b.getId(), a.getId());
	}
}
