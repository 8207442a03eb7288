/*
 * Evaluates #{today} to the current date as a yyyy-MM-dd string in the default time zone, building
 * a new formatter on each call.
 */
package kd.isc.iscx.platform.core.res.meta.map.e;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;

public class TodayX implements Expression {

    @Override
    public Object eval(String expr, Map<String, Object> data, PropertyAssemblerX assembler) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
