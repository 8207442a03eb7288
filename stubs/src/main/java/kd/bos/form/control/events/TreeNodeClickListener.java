// Stand-in for the host platform's TreeNodeClickListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent treeNodeEvent) {
	}
}
