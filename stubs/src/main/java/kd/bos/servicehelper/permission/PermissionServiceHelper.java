// Stand-in for the host platform's permission service: grants every permission to the current user of the request context, and to no one else.
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {
	public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
		RequestContext ctx = RequestContext.get();
		return ctx != null && ctx.getCurrUserId() == userId;
	}
}
