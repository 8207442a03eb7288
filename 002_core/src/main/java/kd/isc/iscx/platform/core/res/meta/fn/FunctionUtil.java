/*
 * Registers a resource's declared dependencies into a script context map so scripts can call them
 * by alias. Web API dependencies come from web_api_depends and function dependencies from depends.
 * Each entry becomes a wrapper that holds only an id, an alias and a connector name, and the real
 * target is loaded on its first call.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public final class FunctionUtil {

    public static void appendDepends(Map<String, Object> ctx, Map<String, Object> details) {
        // Order matters because ctx.put overwrites, so a function whose alias equals a web API
        // alias replaces the web API entry.
        appendWebApiDepends(ctx, details);
        appendFunctionDepends(ctx, details);
    }

    private static void appendFunctionDepends(Map<String, Object> ctx, Map<String, Object> details) {
        List<Map<String, Object>> depends = (List<Map<String, Object>>) details.get("depends");
        if (depends == null) return;
        // Each entry must carry a function_ref map with an id; an absent depends list adds
        // nothing.
        for (Map<String, Object> item : depends) {
            Map<String, Object> function_ref = (Map<String, Object>) item.get("function_ref");
            String function_alias = D.s(item.get("function_alias"));
            String connector = D.s(item.get("connector"));
            FunctionWrapper wrapper = new FunctionWrapper(D.l(function_ref.get("id")), function_alias, connector);
            ctx.put(function_alias, wrapper);
        }
    }

    private static void appendWebApiDepends(Map<String, Object> ctx, Map<String, Object> details) {
        List<Map<String, Object>> depends = (List<Map<String, Object>>) details.get("web_api_depends");
        if (depends == null) return;
        // The id comes from the web_api map of each entry, and api_alias becomes the name that
        // scripts call.
        for (Map<String, Object> item : depends) {
            Map<String, Object> function_ref = (Map<String, Object>) item.get("web_api");
            long apiId = D.l(function_ref.get("id"));
            String api_alias = D.s(item.get("api_alias"));
            String connector = D.s(item.get("api_connector"));
            ctx.put(api_alias, new XWebApiWrapper(apiId, api_alias, connector));
        }
    }
}
