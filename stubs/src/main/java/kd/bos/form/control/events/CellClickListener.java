// Stand-in for the host platform's CellClickListener: told of clicks on cells of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
	default void cellClick(CellClickEvent event) {
	}

	default void cellDoubleClick(CellClickEvent event) {
	}
}
