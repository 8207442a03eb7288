/*
 * Script-callable proxy for a web API, exposed under its alias. The API is fetched by id on the
 * first call and kept. On each call the connection is resolved by connector name from the script
 * context, and the arguments become the request handed to the dispatcher.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

public final class XWebApiWrapper implements NativeFunction {

    private String alias;

    private String connector;

    private long functionId;

    private WebApi function;

    public XWebApiWrapper(long functionId, String alias, String connector) {
        this.alias = alias;
        this.connector = connector;
        this.functionId = functionId;
    }

    @Override
    public String name() {
        return alias;
    }

    @SuppressWarnings("unchecked")
    public Object call(ScriptContext ctx, Object[] args) {
        WebApi function = this.function;
        if (function == null) {
            this.function = function = WebApi.get(functionId);
        }
        ConnectionWrapper cn = (ConnectionWrapper)Util.get(ctx, connector);
        Map<String, Object> body;
        // With no arguments an empty body is sent; otherwise the first argument must be a map.
        if(args.length == 0) {
            body = new HashMap<String, Object>(1);
        }
        else {
            body = (Map<String, Object>) args[0];
        }
        // 参数为：请求体、请求头、查询参数
        if(args.length == 3) {
            Map<String, Object> head = (Map<String, Object>) args[1];
            Map<String, Object> queryParam = (Map<String, Object>) args[2];
            return WebApiDispatcher.executeWithConnection(function, body, head, queryParam, cn);
        }
        // With one, two, or more than three arguments, only the body is used, and the header and
        // query maps are empty.
        return WebApiDispatcher.executeWithConnection(function, body, new HashMap<String, Object>(), new HashMap<String, Object>(), cn);
    }

    @Override
    public String toString() {
        return alias;
    }
}
