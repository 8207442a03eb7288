// Stand-in for the host platform's CellClickListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface CellClickListener {
	default void cellClick(CellClickEvent cellClickEvent) {
	}

	default void cellDoubleClick(CellClickEvent cellClickEvent) {
	}
}
