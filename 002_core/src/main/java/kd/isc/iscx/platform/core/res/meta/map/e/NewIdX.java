/*
 * Handles #{new_...} expressions by passing the row, the expression text and the target field path
 * to NewId.generate.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.expressions.NewId;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class NewIdX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {

        return NewId.generate(data, expr, assembler.getPath());
    }

}
