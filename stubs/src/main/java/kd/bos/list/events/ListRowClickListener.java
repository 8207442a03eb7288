// Stand-in for the host platform's ListRowClickListener: told of clicks on rows of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent e) {
	}

	default void listRowDoubleClick(ListRowClickEvent e) {
	}
}
