// Stand-in for the host platform's HyperLinkClickArgs (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class HyperLinkClickArgs {
	public void setCancel(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		throw new UnsupportedOperationException();
	}
}
