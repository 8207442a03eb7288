// Stand-in for the host platform's RequestContext (signatures only until its issue gives it behaviour).
package kd.bos.context;

public class RequestContext {
	public static RequestContext get() {
		throw new UnsupportedOperationException();
	}

	public long getCurrUserId() {
		throw new UnsupportedOperationException();
	}

	public String getTenantId() {
		throw new UnsupportedOperationException();
	}

	public String getUserId() {
		throw new UnsupportedOperationException();
	}

	public String getUserName() {
		throw new UnsupportedOperationException();
	}
}
