// Stand-in for the host platform's TreeNode: a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private final String parentid;
	private final String id;
	private String text;
	private String longText;
	private String icon;
	private Object data;
	private List<TreeNode> children;

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public void addChild(TreeNode node) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(node);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addChild(n);
		}
	}

	public void deleteChildNode(String id) {
		if (children != null) {
			children.removeIf(n -> n.getId().equals(id));
		}
	}

	/** The children, or null for a node without any. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public String getId() {
		return id;
	}

	public String getParentid() {
		return parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLongText() {
		return longText;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return id + ":" + text;
	}
}
