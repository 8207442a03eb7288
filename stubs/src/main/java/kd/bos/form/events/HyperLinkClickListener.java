// Stand-in for the host platform's HyperLinkClickListener: told of link clicks in a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	default void hyperLinkClick(HyperLinkClickEvent event) {
	}
}
