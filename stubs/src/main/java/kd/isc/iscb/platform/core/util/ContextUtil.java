// Stand-in for the base platform's ContextUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
	public static RequestContext restoreAndGetContext(RequestContext requestContext, String text) {
		throw new UnsupportedOperationException();
	}
}
