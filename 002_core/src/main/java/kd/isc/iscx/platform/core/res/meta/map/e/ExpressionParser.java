/*
 * Resolves #{...} expression text to one shared handler instance per key. An exact key is tried
 * first. If that misses, the text is matched by prefix against keysStartedWith in insertion order,
 * so #{replace(a,b)} resolves to ReplaceX. Text that matches neither way raises
 * IllegalArgumentException, whose message asks for a script assignment instead.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class ExpressionParser {

    private static Map<String, Expression> exprs = new LinkedHashMap<String, Expression>();
    /**
     * Each prefix listed here must also be a key of exprs, because a prefix match fetches its
     * handler from that map.
     */
    private static List<String> keysStartedWith = new ArrayList<String>();
    static {
        exprs.put("#{null}", new NullX());
        exprs.put("#{now}", new NowX());
        exprs.put("#{today}", new TodayX());
        exprs.put("#{tenant}", new TenantX());
        exprs.put("#{ctx_user_id}", new CtxUserIdX());

        exprs.put("#{new_", new NewIdX());
        exprs.put("#{now-", new TimeStampX());
        exprs.put("#{replace(", new ReplaceX());
        exprs.put("#{rtrim(", new RtrimX());
        exprs.put("#{boid(", new BoidX());

        keysStartedWith.add("#{new_");
        keysStartedWith.add("#{now-");
        keysStartedWith.add("#{replace(");
        keysStartedWith.add("#{rtrim(");
        keysStartedWith.add("#{boid(");
    }

    public static Expression getExpression(String expr) {
        Expression v = innerGetExpression(expr);

        if (v != null) {
            return v;
        }

        throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据流不支持表达式 %s，请使用脚本方式赋值。", "ExpressionParser_2", "isc-iscx-platform-core",
                new Object[0]), expr));
    }

    private static Expression innerGetExpression(String expr) {
        // An exact hit wins: #{now} returns NowX, while #{now-1d} misses here and is then caught
        // by the #{now- prefix.
        Expression v = exprs.get(expr);

        if (v == null) {
            for (String startedWith : keysStartedWith) {
                if (expr.startsWith(startedWith)) {
                    v = exprs.get(startedWith);
                    break;
                }
            }
        }
        return v;
    }
}
