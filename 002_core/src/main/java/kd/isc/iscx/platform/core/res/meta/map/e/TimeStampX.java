/*
 * Handles #{now-...} expressions by passing only the expression text to TimeStamp.parseTimeStamp;
 * the row and assembler are ignored.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.expressions.TimeStamp;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class TimeStampX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {

        return TimeStamp.parseTimeStamp(expr);
    }

}
