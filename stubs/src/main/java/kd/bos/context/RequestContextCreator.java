// Stand-in for the host platform's RequestContextCreator (signatures only until its issue gives it behaviour).
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext requestContext) {
		throw new UnsupportedOperationException();
	}
}
