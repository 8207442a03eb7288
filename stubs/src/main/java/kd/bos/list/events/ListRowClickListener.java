// Stand-in for the host platform's ListRowClickListener (signatures only until its issue gives it behaviour).
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent listRowClickEvent) {
		throw new UnsupportedOperationException();
	}

	default void listRowDoubleClick(ListRowClickEvent listRowClickEvent) {
	}
}
