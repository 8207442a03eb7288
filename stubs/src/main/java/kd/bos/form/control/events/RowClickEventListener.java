// Stand-in for the host platform's RowClickEventListener: told of clicks on rows of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent event) {
	}
}
