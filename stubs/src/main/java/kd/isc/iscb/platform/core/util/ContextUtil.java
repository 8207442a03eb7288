// Replacement for the base platform's ContextUtil: switches this thread's request context to another user of the same tenant.
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class ContextUtil {
	/**
	 * Makes the given context the one of this thread and, when a proxy user id is given, a context
	 * of that user (name from bos_user) in the same tenant. Returns the context now in force.
	 */
	public static RequestContext restoreAndGetContext(RequestContext context, String proxyUser) {
		RequestContext current = context;
		if (proxyUser != null && !proxyUser.isEmpty()) {
			long userId = D.l(proxyUser);
			DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[] { new QFilter("id", "=", userId) });
			current = new RequestContext(userId, user == null ? null : user.getString("name"), context == null ? null : context.getTenantId());
		}
		RequestContext.set(current);
		return current;
	}
}
