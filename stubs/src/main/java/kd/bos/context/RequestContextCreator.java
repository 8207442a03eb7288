// Stand-in for the host platform's RequestContextCreator: makes a kept context the current one of this thread.
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext context) {
		RequestContext.set(context);
	}
}
