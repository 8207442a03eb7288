// Stand-in for the host platform's TreeView (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	public void addNode(TreeNode treeNode) {
		throw new UnsupportedOperationException();
	}

	public void addNodes(List<TreeNode> list) {
		throw new UnsupportedOperationException();
	}

	public void deleteAllNodes() {
		throw new UnsupportedOperationException();
	}

	public void deleteNodes(List<String> list) {
		throw new UnsupportedOperationException();
	}

	public void expand(String text) {
		throw new UnsupportedOperationException();
	}

	public void focusNode(TreeNode treeNode) {
		throw new UnsupportedOperationException();
	}

	public void setMulti(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void addTreeNodeClickListener(TreeNodeClickListener treeNodeClickListener) {
		throw new UnsupportedOperationException();
	}

	public TreeView.TreeState getTreeState() {
		throw new UnsupportedOperationException();
	}

	public static class TreeState {
		public String getFocusNodeId() {
			throw new UnsupportedOperationException();
		}
	}
}
