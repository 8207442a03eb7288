// Stand-in for the host platform's TreeNode (signatures only until its issue gives it behaviour).
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
	public TreeNode(String text, String text2, String text3) {
		throw new UnsupportedOperationException();
	}

	public void addChild(TreeNode treeNode) {
		throw new UnsupportedOperationException();
	}

	public void addChildren(List<TreeNode> list) {
		throw new UnsupportedOperationException();
	}

	public void deleteChildNode(String text) {
		throw new UnsupportedOperationException();
	}

	public List<TreeNode> getChildren() {
		throw new UnsupportedOperationException();
	}

	public String getId() {
		throw new UnsupportedOperationException();
	}

	public String getLongText() {
		throw new UnsupportedOperationException();
	}

	public String getParentid() {
		throw new UnsupportedOperationException();
	}

	public void setIcon(String text) {
		throw new UnsupportedOperationException();
	}

	public void setLongText(String text) {
		throw new UnsupportedOperationException();
	}

	public void setText(String text) {
		throw new UnsupportedOperationException();
	}

	public Object getData() {
		throw new UnsupportedOperationException();
	}

	public String getText() {
		throw new UnsupportedOperationException();
	}

	public void setData(Object value) {
		throw new UnsupportedOperationException();
	}
}
