// Stand-in for the host platform's HyperLinkClickArgs: a link click in a list; cancelling it stops the list from opening the row.
package kd.bos.form.events;

public class HyperLinkClickArgs {
	private final HyperLinkClickEvent event;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent event) {
		this.event = event;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return event;
	}
}
