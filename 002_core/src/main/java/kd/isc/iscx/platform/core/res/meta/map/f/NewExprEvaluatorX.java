/*
 * Wraps a #{...} expression. On every eval call it resolves the handler through ExpressionParser
 * and passes the stored text, the row and the assembler to it. An unsupported expression is
 * therefore reported only when evaluated, not when the mapping is built.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.map.e.Expression;
import kd.isc.iscx.platform.core.res.meta.map.e.ExpressionParser;

public class NewExprEvaluatorX implements EvaluatorX {
    private String expr;
    private PropertyAssemblerX assembler;
    /** 是否需要在"多行拆分多行"之前运行 */
    private boolean run_before_assembling;

    public NewExprEvaluatorX(String expr, PropertyAssemblerX assembler) {
        this.expr = D.s(expr);
        this.assembler = assembler;
        // Only #{new_...} expressions run on the source before assembling; the check reads the
        // constructor argument, while expr keeps the D.s form of it.
        this.run_before_assembling = expr.startsWith("#{new_");
    }

    @Override
    public String toString() {
        return this.expr;
    }

    @Override
    public Object eval(Map<String, Object> data) {
        Expression exr = ExpressionParser.getExpression(expr);

        return exr.eval(expr, data, assembler);
    }

    @Override
    public boolean runOnSource() {
        return run_before_assembling;
    }
}
