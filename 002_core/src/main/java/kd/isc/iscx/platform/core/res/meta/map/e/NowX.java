/*
 * Evaluates #{now} to a java.sql.Timestamp of the current system time, ignoring the row and
 * assembler.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.sql.Timestamp;
import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class NowX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return new Timestamp(System.currentTimeMillis());
    }
}
