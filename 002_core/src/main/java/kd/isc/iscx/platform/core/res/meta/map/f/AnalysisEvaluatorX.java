/*
 * Evaluates ${...} analysis expressions by dispatching on the text. Exactly ${seq} yields a
 * generated sequence, and any text starting with ${acc( yields an accumulation; both use the
 * assembler's field path. Any other ${...} text is accepted at construction and fails only when
 * evaluated. runOnSource returns false, so this evaluator is not run before assembling.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.AnalysisEvaluator;

public class AnalysisEvaluatorX implements EvaluatorX {

    private String expr;
    private PropertyAssemblerX assembler;

    public AnalysisEvaluatorX(String expr, PropertyAssemblerX assembler) {
        this.expr = expr;
        this.assembler = assembler;
    }

    @Override
    public String toString() {
        return expr;
    }

    @Override
    public Object eval(Map<String, Object> data) {
        if ("${seq}".equals(expr)) {
            return AnalysisEvaluator.generateSequence(data, assembler.getPath());
        }

        if (expr.startsWith("${acc(")) {
            return AnalysisEvaluator.calcAccumulation(data, expr, assembler.getPath());
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持表达式 - %s", "AnalysisEvaluatorX_0", "isc-iscx-platform-core",
                new Object[0]), expr));
    }

    @Override
    public boolean runOnSource() {
        return false;
    }

}
