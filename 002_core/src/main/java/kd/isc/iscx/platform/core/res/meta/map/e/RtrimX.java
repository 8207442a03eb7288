/*
 * Handles #{rtrim(...)} expressions by passing the whole expression text and the source row to
 * Rtrim.rtrim.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.expressions.Rtrim;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class RtrimX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return Rtrim.rtrim(expr, data);
    }
}
