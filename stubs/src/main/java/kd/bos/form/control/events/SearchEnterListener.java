// Stand-in for the host platform's SearchEnterListener: told when enter is pressed in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	default void search(SearchEnterEvent event) {
	}
}
