// Stand-in for the host platform's SetFilterListener: told before a list loads its rows.
package kd.bos.form.events;

public interface SetFilterListener {
	default void setFilter(SetFilterEvent event) {
	}
}
