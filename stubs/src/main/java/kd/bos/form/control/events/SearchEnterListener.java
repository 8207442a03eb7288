// Stand-in for the host platform's SearchEnterListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface SearchEnterListener {
	default void search(SearchEnterEvent searchEnterEvent) {
	}
}
