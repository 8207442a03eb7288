// Stand-in for the host platform's request context: the current user and tenant of this thread, set by the start or a test.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final long userId;
	private final String userName;
	private final String tenantId;

	public RequestContext(long userId, String userName, String tenantId) {
		this.userId = userId;
		this.userName = userName;
		this.tenantId = tenantId;
	}

	/** The context of this thread, or null when none was set. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Makes the context the current one of this thread (null clears it). */
	public static void set(RequestContext context) {
		CURRENT.set(context);
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public String getUserName() {
		return userName;
	}
}
