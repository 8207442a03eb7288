/*
 * Evaluates #{ctx_user_id} to the current user id from the request context; the expression text,
 * row and assembler are unused.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class CtxUserIdX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return RequestContext.get().getCurrUserId();
    }
}
