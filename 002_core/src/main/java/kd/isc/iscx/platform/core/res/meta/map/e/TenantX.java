/*
 * Evaluates #{tenant} to the tenant id of the current request context; the expression text, row
 * and assembler are unused.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class TenantX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return RequestContext.get().getTenantId();
    }
}
