/*
 * Shared string keys for the data model tree view: the control key, the root node id and cache
 * keys for the current node's id, text and parent id.
 */
package kd.isc.iscx.formplugin.res.dm;

/** 树形视图常量*/
public interface TreeViewConst {
	/** 树形视图*/
	public static final String DATAMODEL_TREE = "datamodel_tree";
	public static final String $_ISC = "$_ISC";
	/** 根节点*/
	public static final String ROOTNODE = "ROOTNODE";
	/** 当前节点id*/
	public static final String CURRENT_NODE_ID = "current_node_id";
	/** 当前节点text*/
	public static final String CURRENT_NODE_TEXT = "current_node_text";
	/** 当前节点父id*/
	public static final String CURRENT_NODE_PARENTID = "current_node_parentid";
}
