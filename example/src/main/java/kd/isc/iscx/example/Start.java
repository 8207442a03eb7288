package kd.isc.iscx.example;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscx.formplugin.home.TreeMenuUtil;

/**
 * The start: does the host's part and no more. It signs a user in, opens the store, opens the app's
 * entry form (the resource catalog over the resource list, for the menu of a resource type) and
 * prints what the form shows: the catalog tree and the rows of the list.
 */
public class Start {

	public static void main(String[] args) throws SQLException {
		String menu = args.length > 0 ? args[0] : "DataModel";
		// The context is set first, and the store and the forms below run in it.
		RequestContext.set(new RequestContext(1L, "admin", "tenant_a"));
		// The connection is opened only to print its URL and is closed at once.
		try (Connection cn = Store.connect()) {
			System.out.println("store: " + cn.getMetaData().getURL());
		}

		FormShowParameter home = new FormShowParameter();
		home.setFormId("iscx_home");
		FormView main = FormView.open(home);
		TreeMenuUtil.openResourceList(main, menu);
		// openResourceList opens the catalog as a child of the home view under this id.
		FormView catalog = main.getChild("iscx_catalog_for_res_v3");

		System.out.println("catalog tree (" + menu + "):");
		TreeView tree = catalog.getControl("treeviewap");
		for (TreeNode node : tree.getNodes()) {
			// A root is a node whose parent id names no node of the tree.
			if (tree.getNode(node.getParentid()) == null) {
				print(tree, node, "  ");
			}
		}
		System.out.println("resources:");
		for (ListSelectedRow row : ((BillList) catalog.getControl("billlistap")).getCurrentListAllRowCollection()) {
			System.out.println("  " + row.getNumber() + "  " + row.getName());
		}
	}

	private static void print(TreeView tree, TreeNode node, String indent) {
		System.out.println(indent + node.getText() + " [" + node.getId() + "]");
		// Each call scans every node for children, so printing n nodes costs about n² checks.
		List<TreeNode> children = new ArrayList<>();
		for (TreeNode n : tree.getNodes()) {
			if (node.getId().equals(n.getParentid())) {
				children.add(n);
			}
		}
		for (TreeNode child : children) {
			print(tree, child, indent + "  ");
		}
	}
}
