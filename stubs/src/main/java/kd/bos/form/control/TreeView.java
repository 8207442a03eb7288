// Stand-in for the host platform's TreeView: keeps its nodes, focus and expanded nodes; clickNode() is the user's click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
	private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
	private final Set<String> expanded = new HashSet<>();
	private final List<TreeNodeClickListener> listeners = new ArrayList<>();
	private final TreeState state = new TreeState();
	private boolean multi;

	/** Adds the node and the children it carries; a node of the same id is replaced. */
	public void addNode(TreeNode node) {
		nodes.put(node.getId(), node);
		if (node.getChildren() != null) {
			addNodes(node.getChildren());
		}
	}

	public void addNodes(List<TreeNode> list) {
		for (TreeNode n : list) {
			addNode(n);
		}
	}

	public void deleteAllNodes() {
		nodes.clear();
		expanded.clear();
	}

	/** Deletes the nodes and everything below them. */
	public void deleteNodes(List<String> ids) {
		for (String id : ids) {
			if (nodes.remove(id) != null) {
				List<String> children = new ArrayList<>();
				for (TreeNode n : nodes.values()) {
					if (id.equals(n.getParentid())) {
						children.add(n.getId());
					}
				}
				deleteNodes(children);
			}
		}
	}

	public void expand(String id) {
		expanded.add(id);
	}

	public boolean isExpanded(String id) {
		return expanded.contains(id);
	}

	public void focusNode(TreeNode node) {
		state.focusNodeId = node.getId();
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public boolean isMulti() {
		return multi;
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		listeners.add(listener);
	}

	public TreeView.TreeState getTreeState() {
		return state;
	}

	/** The nodes, in the order they were added. */
	public Collection<TreeNode> getNodes() {
		return nodes.values();
	}

	public TreeNode getNode(String id) {
		return nodes.get(id);
	}

	/** The user clicks the node: it takes the focus and the listeners are told. */
	public void clickNode(String id) {
		TreeNode node = nodes.get(id);
		String parentId = node == null ? "" : node.getParentid();
		state.focusNodeId = id;
		formView().act(() -> {
			for (TreeNodeClickListener l : listeners) {
				l.treeNodeClick(new TreeNodeEvent(this, parentId, id));
			}
		});
	}

	public static class TreeState {
		private String focusNodeId;

		public String getFocusNodeId() {
			return focusNodeId;
		}
	}
}
