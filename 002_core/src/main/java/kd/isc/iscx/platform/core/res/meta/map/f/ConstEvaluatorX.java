package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

/**
 * A plain fixed value: the text is given unchanged, and the target type conversion is left to
 * the property assembler or the value converter.
 */
public class ConstEvaluatorX implements EvaluatorX {
    private String value;

    public ConstEvaluatorX(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public Object eval(Map<String, Object> data) {
        // The record is ignored: every record gets the same text.
        return value;
    }

    /**
     * A constant needs no target data, so it can be evaluated on the source side.
     */
    @Override
    public boolean runOnSource() {
        return true;
    }
}
