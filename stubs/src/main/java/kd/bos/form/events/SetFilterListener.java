// Stand-in for the host platform's SetFilterListener (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public interface SetFilterListener {
	default void setFilter(SetFilterEvent setFilterEvent) {
	}
}
