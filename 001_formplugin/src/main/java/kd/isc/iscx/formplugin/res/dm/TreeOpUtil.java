/*
 * Recursive helpers over a TreeNode hierarchy for a TreeView: expanding nodes, finding a node by
 * id, attaching a new node under its parent and deleting nodes. Each walks depth first from the
 * given root, using the children list, which may be null on a leaf.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeOpUtil {

	/**
	 * Post-order: children are handled before their parent, and only nodes with a non-null
	 * children list are expanded.
	 */
	public static void expandAllParentNodes(TreeNode rootnode, TreeView tree) {
		List<TreeNode> children = rootnode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				expandAllParentNodes(child, tree);
			}
			tree.expand(rootnode.getId());
		}
	}

	/**
	 * Pre-order search returning the first node whose id equals nodeId, or null; nodeId must not
	 * be null since equals is called on it.
	 */
	public static TreeNode getNodeById(TreeNode rootnode, Object nodeId) {
		List<TreeNode> children = rootnode.getChildren();
		if (nodeId.equals(rootnode.getId())) {
			return rootnode;
		}
		if (children != null) {
			for (TreeNode child : children) {
				TreeNode node = getNodeById(child, nodeId);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * The new node is added under every node whose id matches its parent id, without descending
	 * into that node; if none matches, nothing is added.
	 */
	public static void saveNewNode(TreeNode rootNode, TreeNode newNode) {
		if (rootNode.getId().equals(newNode.getParentid())) {
			rootNode.addChild(newNode);
		} else {
			List<TreeNode> children = rootNode.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					saveNewNode(child, newNode);
				}
			}
		}
	}
	
	/**
	 * Deletes a matching child from its parent and returns at once, so the children list is not
	 * iterated after it changes. The return leaves only this level; the caller's loop goes on to
	 * later siblings.
	 */
	public static void deleteNodeData(TreeNode rootnode, String focusNodeId) {
		List<TreeNode> children = rootnode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				if (focusNodeId.equals(child.getId())) {
					rootnode.deleteChildNode(focusNodeId);
					return;
				} else {
					deleteNodeData(child, focusNodeId);
				}
			}
		}
	}
	
	  public static void deleteChildNodes(TreeNode clickNode,List<TreeNode> children)
	  {
	    // Ids are collected first so the deletions do not change the list being iterated when
	    // children is clickNode's own child list.
	    List<String> nodeIdLists = new ArrayList<>(children.size());
	    for (TreeNode child : children)
	    {
	      nodeIdLists.add(child.getId());
	    }
	    for (final String nodeIdList : nodeIdLists) {
			clickNode.deleteChildNode(nodeIdList);
		}
	  }

}
