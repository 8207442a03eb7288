/*
 * Chooses the evaluator for one field mapping. The mapping supplies either a source property or a
 * fixed value. Exactly one of the two must be set; if both or neither are set, an
 * IllegalArgumentException is thrown.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import kd.bos.dataentity.resource.ResManager;

public class EvaluatorXFactory {

    public static EvaluatorX get(String property, String fixed_value, PropertyAssemblerX a) {
        if (property == null) {
            if (fixed_value == null) {
                throw new IllegalArgumentException(
                        ResManager.loadKDString("源单字段与固定赋值不允许都为空。", "EvaluatorXFactory_0", "isc-iscx-platform-core", new Object[0]));
            }

            // Fixed values are tested by their delimiters in this order: #{...} expression, ${...}
            // analysis, <%...%> script, otherwise a literal. For example, "#{now}" gives
            // NewExprEvaluatorX and "abc" gives ConstEvaluatorX.
            if (fixed_value.startsWith("#{") && fixed_value.endsWith("}")) {
                return new NewExprEvaluatorX(fixed_value, a);
            }

            if (fixed_value.startsWith("${") && fixed_value.endsWith("}")) {
                return new AnalysisEvaluatorX(fixed_value, a);
            }

            if (fixed_value.startsWith("<%") && fixed_value.endsWith("%>")) {
                return new ScriptEvaluatorX(fixed_value);
            }
            return new ConstEvaluatorX(fixed_value);
        }
        // A property alone is read from the source row by its dotted path.
        if (fixed_value == null) {
            return new PropertyEvaluatorX(property);
        }
        throw new IllegalArgumentException(
                ResManager.loadKDString("源单字段与固定赋值不允许都设置。", "EvaluatorXFactory_1", "isc-iscx-platform-core", new Object[0]));
    }

}
