/*
 * Evaluates #{null}; the result is an empty string, not a Java null reference.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class NullX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return "";
    }
}
