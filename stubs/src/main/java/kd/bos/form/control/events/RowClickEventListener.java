// Stand-in for the host platform's RowClickEventListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent rowClickEvent) {
	}
}
