/*
 * Script-callable proxy for a function resource, exposed under its alias. It keeps only the id and
 * connector name until the first call, then loads the function from the cache and reuses it. On
 * every call it looks up the connection by name in the script context and passes it, with the
 * arguments, to invoke.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class FunctionWrapper implements NativeFunction {

    private String alias;

    private String connector;

    private long functionId;

    private AbstractFunction function;

    public FunctionWrapper(long functionId, String alias, String connector) {
        this.alias = alias;
        this.connector = connector;
        this.functionId = functionId;
    }

    @Override
    public String name() {
        return alias;
    }

    public Object call(ScriptContext ctx, Object[] args) {
        AbstractFunction function = this.function;
        if (function == null) {
            // Loaded once and kept, so later calls skip the cache lookup.
            this.function = function = (AbstractFunction) CacheableObjectManager.get(Resource.class, functionId);
        }
        ConnectionWrapper cn = (ConnectionWrapper)Util.get(ctx, connector);
        return function.invoke(cn, args);
    }

    @Override
    public String toString() {
        return alias;
    }
}
