// Stand-in for the host platform's HyperLinkClickListener (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public interface HyperLinkClickListener {
	default void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}
}
