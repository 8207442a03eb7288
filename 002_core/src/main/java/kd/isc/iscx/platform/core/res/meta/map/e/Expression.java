/*
 * Common contract for each #{...} handler: evaluate the raw expression text against a source row
 * and the target field's assembler.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public interface Expression {

    Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler);
}
