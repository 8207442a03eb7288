/*
 * Handles boid-prefixed expressions by passing the source row and the full expression text to
 * Boid.generate.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.expressions.Boid;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class BoidX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return Boid.generate(data, expr);
    }
}
