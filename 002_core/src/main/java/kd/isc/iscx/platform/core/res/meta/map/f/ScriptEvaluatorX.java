/*
 * Compiles a <%...%> script once in the constructor, stripping the two-character delimiters from
 * each end. Each eval then runs it against a context exposing the row as src, plus encode and
 * decode functions.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.script.Script;

public class ScriptEvaluatorX implements EvaluatorX {

    private Script script;

    private String expr;

    public ScriptEvaluatorX(String expr) {
        this.expr = expr;
        this.script = Script.compile(expr.substring(2, expr.length() - 2));
    }

    @Override
    public String toString() {
        return this.expr;
    }

    @Override
    public Object eval(Map<String, Object> data) {
        // A new context map is built on every call, so one row's bindings are never left in the
        // map for the next row.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("src", data);
        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        return script.eval(ctx);
    }

    @Override
    public boolean runOnSource() {
        return true;
    }

}
